/*
 * Edit dialog for a configuration item whose value is a single integer held in the configname
 * field. On new data it loads the item for the custom modelId and paramNumber parameters, locks
 * number, name and description, and parses the stored config into an Integer. btnok saves that
 * value as config with an empty configtext, returns the result to the parent and closes. The ok
 * button is disabled when no administered fidm model ids are found.
 */
package kd.epm.far.formplugin.common.config;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.epm.far.business.common.business.serviceHelper.MemberPermHelper;
import kd.epm.far.business.common.config.DMConfigServiceHelper;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseBasicPlugIn;

/**
 * 参数编辑公用界面插件
 * 需要设置Number每个参数不同
 */
public class DMConfigEditFIDM05Plugin  extends AbstractBaseBasicPlugIn {

    private static final String BTNSAVE = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners(BTNSAVE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //基本参数
        Map<String, Object> item = DMConfigServiceHelper.getItemByNumber(getCustomModelId(), geCustomtNumber());
        if (item != null) {
            this.getModel().setValue("number", item.get("number").toString());
            this.getModel().setValue("name", item.get("name").toString());
            this.getModel().setValue("description", item.get("description").toString());
            this.getView().setEnable(false, new String[] { "name", "number","description"});
            // Integer.valueOf needs config to be a whole-number string; for example "30" becomes
            // 30. A non-numeric text throws NumberFormatException while the dialog opens.
            this.getModel().setValue("configname", Integer.valueOf(item.get("config").toString()));
        }

        Set<Long> modelIds = MemberPermHelper.getDisModelAdmin("fidm");
        if (modelIds == null || modelIds.size() == 0) {
            this.getView().setEnable(false, new String[]{BTNSAVE});
        }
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

        // An empty field stops the save with a business error before anything is written.
        Object configVal = this.getModel().getValue("configname");
        if (configVal == null) {
            throw new KDBizException(ResManager.loadKDString("请输入参数值","DMConfigEditPlugin_1",
                    "epm-far-formplugin", new Object[0]));
        }
        // The number is stored in string form in config and configtext is left empty, the opposite
        // split from the JSON dialogs.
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
