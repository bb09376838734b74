package kd.epm.far.formplugin.common.dataset;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 数据集导入方式选择（far_dataset_import）：确定时把所选方式（"1" 单值和多行，"2" 多值）返回给数据集列表。
 */
public class DatasetImportTypePlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            this.getView().returnDataToParent(this.getModel().getValue("importtype"));
            this.getView().close();
        }
    }
}
