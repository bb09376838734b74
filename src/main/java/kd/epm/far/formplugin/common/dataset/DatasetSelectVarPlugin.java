/*
 * Lists a model's global variables in a checkable grid and returns the checked ones to the opener,
 * grouped by value type. afterCreateNewData fills one row per variable. The OK click collects the
 * checked varid values, reads those variables again and splits them into the "dim" and "text"
 * lists.
 */
package kd.epm.far.formplugin.common.dataset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.enums.DmVariableTypeEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;

/**
 * 数据集全局变量选择（far_dataset_selectvar）：列出体系（参数 dmmodel）的文本和维度类全局变量，
 * 确定时把勾选的变量按类型（"dim" 维度，"text" 文本）返回给数据集设计页。
 */
public class DatasetSelectVarPlugin extends AbstractBaseFormPlugin {

    private static final String ENTRY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Both and() calls extend the same filter, so a listed variable must match the model, have
        // scope "1" and have one of the two value types.
        QFilter filter = new QFilter("model", "=", LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("dmmodel")));
        filter.and("scope", "=", "1");
        filter.and("valuetype", "in", new String[]{DmVariableTypeEnum.TEXT.getIndex(), DmVariableTypeEnum.DIM.getIndex()});
        Collection<DynamicObject> variables = DatasetDataReader.getVariables(filter.toArray());
        // Rows are created up front and filled through a running index, because a Collection
        // offers no index access.
        this.getModel().batchCreateNewEntryRow(ENTRY, variables.size());
        int row = 0;
        for (DynamicObject variable : variables) {
            this.getModel().setValue("varid", variable.getPkValue(), row);
            this.getModel().setValue("number", variable.getString("number"), row);
            this.getModel().setValue("name", variable.getString("name"), row);
            this.getModel().setValue("valuetype", variable.getString("valuetype"), row);
            row++;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            // ids follows grid order; when nothing is checked a tip is shown and nothing is
            // returned.
            List<Long> ids = new ArrayList<>(8);
            for (DynamicObject row : this.getModel().getEntryEntity(ENTRY)) {
                if (row.getBoolean("selected")) {
                    ids.add(LongUtil.toLong(row.get("varid")));
                }
            }
            if (ids.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择全局变量。", "DatasetSelectVarPlugin_0", "epm-far-formplugin", new Object[0]));
                return;
            }
            // Both keys are always present, so when no variable of a type is checked the opener
            // gets an empty list under that key, not a missing key.
            Map<String, List<DynamicObject>> vars = new HashMap<>(2);
            vars.put("dim", new ArrayList<>(8));
            vars.put("text", new ArrayList<>(8));
            // Variables are read again by id, so the parent gets the stored records rather than
            // the grid rows.
            for (DynamicObject variable : DatasetDataReader.getVariables(new QFilter("id", "in", ids).toArray())) {
                // Any value type other than dimension goes into "text".
                boolean dim = DmVariableTypeEnum.DIM.getIndex().equals(variable.getString("valuetype"));
                vars.get(dim ? "dim" : "text").add(variable);
            }
            this.getView().returnDataToParent(vars);
            this.getView().close();
        }
    }
}
