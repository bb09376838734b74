/*
 * Edit dialog for a configuration item whose value is chosen from a combo list. Before loading
 * data it fills the config combo with the options DMConfigServiceHelper lists for this parameter
 * number. It then loads the item for the custom modelId and paramNumber parameters, selects the
 * stored config value, locks the descriptive fields, and hides the model and configtext fields.
 * btnsave requires a selection, saves it as config with an empty configtext, returns the result to
 * the parent and closes. Save is disabled when no administered fidm model ids are found.
 */
package kd.epm.far.formplugin.common.config;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.far.business.common.business.serviceHelper.MemberPermHelper;
import kd.epm.far.business.common.config.DMConfigServiceHelper;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseBasicPlugIn;

/**
 * 披露参数设置界面
 */
public class DMConfigEditPlugin extends AbstractBaseBasicPlugIn {

    private static final String BTNSAVE = "btnsave";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners(BTNSAVE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The options must be set before the stored config is assigned below, so that the value
        // matches an existing combo item.
        resetConfigComItems(geCustomtNumber());

        //基本参数
        Map<String, Object> item = DMConfigServiceHelper.getItemByNumber(getCustomModelId(), geCustomtNumber());
        if (item != null) {
            this.getModel().setValue("number", item.get("number").toString());
            this.getModel().setValue("name", item.get("name").toString());
            this.getModel().setValue("config", item.get("config").toString());
            this.getModel().setValue("description", item.get("description").toString());
            this.getView().setEnable(false, new String[] { "name", "number","description"});
            // This locking and hiding happens only when an item was found; with no item the
            // descriptive fields stay editable and model and configtext stay visible.
            this.getView().setVisible(false, new String[] { "model", "configtext"});
        }

        Set<Long> modelIds = MemberPermHelper.getDisModelAdmin("fidm");
        if (modelIds == null || modelIds.size() == 0) {
            this.getView().setEnable(false, new String[]{BTNSAVE});
        }
    }

    private void resetConfigComItems(String number) {
        ComboEdit comboEdit = this.getControl("config");
        // The option list depends only on the parameter number, not on the model id.
        List<ComboItem> items = DMConfigServiceHelper.getConfigItem(number);
        comboEdit.setComboItems(items);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if (BTNSAVE.equals(key)) {
            save();
        }
    }

    private void save(){

        // A null value means no option was picked, and the save aborts with a business error.
        Object configVal = this.getModel().getValue("config");
        if (configVal == null) {
            throw new KDBizException(ResManager.loadKDString("请选择参数值","DMConfigEditPlugin_0",
                    "epm-far-formplugin", new Object[0]));
        }
        boolean result = DMConfigServiceHelper.save(getCustomModelId(), geCustomtNumber(), configVal.toString(), "");
        this.getView().returnDataToParent(result);
        this.getView().close();
    }

    private Long getCustomModelId() {
        return LongUtil.toLong(this.getFormCustomParam("modelId"));
    }

    private String geCustomtNumber() {
        return (String) this.getFormCustomParam("paramNumber");
    }
}
