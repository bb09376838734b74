/*
 * The column combo is filled with the dataset's columns, using the model and dataset ids from the
 * custom parameters. Rows from an earlier "filter" JSON are restored in order. When OK is clicked,
 * every row with a column is collected into DatasetFilterItem objects and returned as a JSON
 * string, and then the view closes.
 */
package kd.epm.far.formplugin.common.dataset;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.dataset.filter.DatasetFilterHelper;
import kd.epm.far.business.common.dataset.filter.dto.DatasetFilterItem;
import kd.epm.far.common.common.json.JacksonUtils;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.faranalysis.bizmodelanalysis.AbstractBizModelFilterEntryPlugin;

/**
 * 数据集筛选器（fidm_dsfilter_entry）：设计器传入体系 KEY_MODEL_ID、数据集 datasetId 和已设的筛选行 filter（DatasetFilterItem 的 JSON），
 * 每行为数据集的一列、判断方式、值和连接方式；确定时把有列的各行（JSON）返回给设计器。
 */
public class DatasetFilterEntryPlugin extends AbstractBizModelFilterEntryPlugin {

    private static final String ENTRY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        List<ComboItem> columns = new ArrayList<>(16);
        // Each column map gives the combo caption from "name" and the stored value from "number".
        for (Map<String, Object> column : DatasetFilterHelper.invokeDatasetFilterColumn(
                LongUtil.toLong(this.getFormCustomParam("KEY_MODEL_ID")), LongUtil.toLong(this.getFormCustomParam("datasetId")))) {
            columns.add(new ComboItem(new LocaleString((String) column.get("name")), (String) column.get("number")));
        }
        ((ComboEdit) this.getControl("number")).setComboItems(columns);
        String filter = (String) this.getFormCustomParam("filter");
        // With no earlier filter, the entry starts empty.
        if (StringUtils.isEmpty(filter)) {
            return;
        }
        // The JSON is parsed with Jackson into DatasetFilterItem objects, and each item fills one
        // new row in order.
        for (DatasetFilterItem item : JacksonUtils.fromJson(filter, new TypeReference<List<DatasetFilterItem>>() {})) {
            int row = this.getModel().createNewEntryRow(ENTRY);
            this.getModel().setValue("number", item.getNumber(), row);
            this.getModel().setValue("condition", item.getCondition(), row);
            this.getModel().setValue("value", item.getValue(), row);
            this.getModel().setValue("link", item.getLink(), row);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            List<DatasetFilterItem> items = new ArrayList<>(16);
            for (DynamicObject row : this.getModel().getEntryEntity(ENTRY)) {
                // Rows without a column are dropped; three rows with one blank column give two
                // items.
                if (StringUtils.isNotEmpty(row.getString("number"))) {
                    DatasetFilterItem item = new DatasetFilterItem();
                    item.setNumber(row.getString("number"));
                    item.setCondition(row.getString("condition"));
                    item.setValue(row.getString("value"));
                    item.setLink(row.getString("link"));
                    items.add(item);
                }
            }
            // The items are serialized with fastjson and returned as one string.
            this.getView().returnDataToParent(JSON.toJSONString(items));
            this.getView().close();
        }
    }
}
