/*
 * Builds one selectable row for each field of the entity named by the "joinsource" parameter.
 * Fields listed in "selectfields" start ticked. OK gathers the ticked rows into a map and returns
 * it as JSON, or shows a tip when nothing is ticked.
 */
package kd.epm.far.formplugin.common.dataset;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.Sets;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;

/**
 * 数据集关联字段选择（fidm_dataset_join）：列出关联来源实体（参数 joinsource）的字段，已选字段（参数 selectfields）预先勾选，
 * 确定时把勾选的 {字段编码: 字段名称} 以 JSON 返回给数据集管理。
 */
public class DatasetJoinFieldPlugin extends AbstractBaseFormPlugin {

    private static final String ENTRY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String source = (String) this.getView().getFormShowParameter().getCustomParam("joinsource");
        String selected = (String) this.getView().getFormShowParameter().getCustomParam("selectfields");
        // selectfields is a comma-separated list of field codes, so "a,b" pre-selects a and b; an
        // empty parameter selects nothing.
        Set<String> selectedFields = StringUtils.isEmpty(selected) ? Sets.newHashSet() : Sets.newHashSet(selected.split(","));
        Map<String, IDataEntityProperty> fields = DatasetUtil.getEntityType(source).getAllFields();
        // All rows are created in one batch, sized to the field count, and then filled by index in
        // the order the fields come back.
        this.getModel().batchCreateNewEntryRow(ENTRY, fields.size());
        int row = 0;
        for (IDataEntityProperty field : fields.values()) {
            this.getModel().setValue("fieldnumber", field.getName(), row);
            this.getModel().setValue("fieldname", field.getDisplayName().getLocaleValue(), row);
            // A field starts selected only when its code matches exactly.
            this.getModel().setValue("selected", selectedFields.contains(field.getName()), row);
            row++;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            // LinkedHashMap keeps the row order, so the JSON lists fields as they appear on
            // screen.
            Map<String, String> fields = new LinkedHashMap<>();
            for (DynamicObject row : this.getModel().getEntryEntity(ENTRY)) {
                if (row.getBoolean("selected")) {
                    fields.put(row.getString("fieldnumber"), row.getString("fieldname"));
                }
            }
            // With nothing ticked, the form stays open and nothing is returned.
            if (fields.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请至少选择一个字段。", "DatasetJoinFieldPlugin_0", "epm-far-formplugin", new Object[0]));
                return;
            }
            // The result looks like {"fieldA":"Name A"}, keyed by field code.
            this.getView().returnDataToParent(SerializationUtils.toJsonString(fields));
            this.getView().close();
        }
    }
}
