/*
 * Lets the user pick one category of a model and hands its id back to the opener. When listeners
 * are registered, the category picker is limited to the model named by the modelId show parameter.
 * On OK, the click checks that a choice was made, returns the primary key as a string and closes
 * the form.
 */
package kd.epm.far.formplugin.common.dataset;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.epm.far.common.common.util.LongUtil;

/**
 * 移动数据集到分类（far_move_datasetcategory）：在体系（参数 modelId）的分类中选一个，确定时把分类id返回给数据集列表。
 */
public class DatasetMoveCategoryPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The filter is set here, before the user can open the picker, so only categories whose
        // model equals modelId are offered.
        this.addClickListeners("btnok");
        ((BasedataEdit) this.getControl("category")).setQFilters(Collections.singletonList(
                new QFilter("model", "=", LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("modelId")))));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            DynamicObject category = (DynamicObject) this.getModel().getValue("category");
            if (category == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择分类。", "DatasetMoveCategoryPlugin_0", "epm-far-formplugin", new Object[0]));
                return;
            }
            // The key goes back as text: a category with primary key 1001 returns "1001".
            this.getView().returnDataToParent(String.valueOf(category.getPkValue()));
            this.getView().close();
        }
    }
}
