/*
 * Fills an entry grid with the fields of a business model, pre-ticking those listed in the
 * selectDims parameter, and on OK returns the ids of the ticked rows to the parent.
 * afterCreateNewData builds the grid once, and click only reads the select flags the user left on
 * it.
 */
package kd.epm.far.formplugin.faranalysis.bizmodelanalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;

/**
 * 页面查询条件字段选择：列出业务模型（bizModelId）的字段，已选的条件（selectDims）默认勾选，确定后返回勾选字段的id列表
 */
public class BizModelSelectDimsPlugin extends AbstractBaseFormPlugin {
    private static final String ENTRY = "entryentity";
    private static final String SELECT = "select";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Set<String> selected = new HashSet<>(16);
        String selectDims = this.getFormCustomParam("selectDims");
        // Anything that is not a JSON array text, including null or blank, counts as no prior
        // selection instead of failing to parse; e.g. "abc" gives an empty set.
        JSONArray dims = selectDims == null || !selectDims.trim().startsWith("[") ? new JSONArray() : JSON.parseArray(selectDims);
        // Ids are compared as strings, so a numeric 101 and a text "101" both match a field id
        // read below as "101".
        for (Object dim : dims) {
            // 已选条件可能是字段对象（取其id）或字段id
            selected.add(dim instanceof JSONObject ? ((JSONObject) dim).getString("id") : String.valueOf(dim));
        }
        // One row per field of the model in seq order; an id in selectDims that belongs to no
        // field of this model is ignored.
        for (DynamicObject field : QueryServiceHelper.query("emr_field", "id,number,name",
                new QFilter[]{new QFilter("bizmodel", "=", this.getFormCustomParam("bizModelId"))}, "seq")) {
            int row = this.getModel().createNewEntryRow(ENTRY);
            this.getModel().setValue("fieldid", field.getLong("id"), row);
            this.getModel().setValue("number", field.getString("number"), row);
            this.getModel().setValue("name", field.getString("name"), row);
            this.getModel().setValue(SELECT, selected.contains(field.getString("id")), row);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        // Ids keep grid order, and an empty list, not null, is returned when nothing is ticked.
        List<Long> ids = new ArrayList<>(16);
        for (DynamicObject row : this.getModel().getEntryEntity(ENTRY)) {
            if (row.getBoolean(SELECT)) {
                ids.add(row.getLong("fieldid"));
            }
        }
        this.getView().returnDataToParent(ids);
        this.getView().close();
    }
}
