/*
 * Edit dialog for a stored prompt configuration whose JSON has three keys, taken from
 * GPTPromptEnum Text, Module and AIModule. Each key is also the name of the form field that shows
 * it. On new data it loads the item for the custom modelId and paramNumber parameters, locks
 * number, name and description, and copies the three JSON values into their fields. btnsave writes
 * the trimmed values back as JSON, saves, returns the result to the parent and closes. Save is
 * disabled when no administered fidm model ids are found.
 */
package kd.epm.far.formplugin.common.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.epm.far.business.common.business.serviceHelper.MemberPermHelper;
import kd.epm.far.business.common.config.DMConfigServiceHelper;
import kd.epm.far.business.common.enums.GPTPromptEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseBasicPlugIn;

/**
 * 批注提示词编辑界面
 *
 */
public class DMConfigEditFIDM04Plugin extends AbstractBaseBasicPlugIn {

    protected static final String BTNSAVE = "btnsave";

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
            this.getView().setEnable(false, new String[] { "name", "number", "description" });

            String configtext = item.get("configtext").toString();
            // A blank text does not parse a fallback JSON; the three prompt fields just keep their
            // form defaults.
            if (!StringUtils.isEmpty(configtext)) {
                JSONObject jsonObject  = JSON.parseObject(configtext);
                this.getModel().setValue(GPTPromptEnum.Text.getNumber(), jsonObject.getString(GPTPromptEnum.Text.getNumber()));
                this.getModel().setValue(GPTPromptEnum.Module.getNumber(), jsonObject.getString(GPTPromptEnum.Module.getNumber()));
                this.getModel().setValue(GPTPromptEnum.AIModule.getNumber(), jsonObject.getString(GPTPromptEnum.AIModule.getNumber()));
            }
        }

        // 参数设置 是否有管理权限  (应用的管理员) 可根据应用查询是否有管理员
        Set<Long> modelIds = MemberPermHelper.getDisModelAdmin("fidm");
        // Only the save button is locked, so a user without admin rights can view the prompts but
        // not store them.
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

        // Enum numbers serve as both JSON keys and field names. A new prompt part therefore needs
        // a matching line here and in afterCreateNewData, or it will not round-trip.
        JSONObject jsonObject = JSON.parseObject("{}");
        jsonObject.put(GPTPromptEnum.Text.getNumber(), this.getValue(GPTPromptEnum.Text.getNumber()).toString().trim());
        jsonObject.put(GPTPromptEnum.Module.getNumber(), this.getValue(GPTPromptEnum.Module.getNumber()).toString().trim());
        jsonObject.put(GPTPromptEnum.AIModule.getNumber(), this.getValue(GPTPromptEnum.AIModule.getNumber()).toString().trim());

        // The prompt data goes only into configtext, and the plain config value is saved empty.
        boolean result = DMConfigServiceHelper.save(getCustomModelId(), geCustomtNumber(), "", jsonObject.toJSONString());
        this.getView().returnDataToParent(result);
        this.getView().close();
    }

    /**
     * These are protected so subclasses can take the model id and parameter number from elsewhere.
     */
    protected Long getCustomModelId() {
        return LongUtil.toLong(this.getFormCustomParam("modelId"));
    }

    protected String geCustomtNumber() {
        return (String) this.getFormCustomParam("paramNumber");
    }
}
