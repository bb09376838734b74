/*
 * When OK is clicked, returns the value of the type field to the opener and closes the form. The
 * same code serves both choosers, so what the value means depends on the form it runs in.
 */
package kd.epm.far.formplugin.common.dataset;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 数据集列表的类型选择：确定时把所选类型返回给数据集列表。新增数据集（fidm_selectaddchaptertype）："1" 单值，"2" 多行，"3" 多值；
 * 导入数据集（far_dataset_import）："1" 单值和多行，"2" 多值。
 */
public class DatasetTypeSelectPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            this.getView().returnDataToParent(this.getModel().getValue("type"));
            this.getView().close();
        }
    }
}
