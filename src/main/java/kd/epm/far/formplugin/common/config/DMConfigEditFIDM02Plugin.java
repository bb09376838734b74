/*
 * Edit dialog for one configuration item whose settings are a JSON text with domain, appid and
 * appsecrect keys. afterCreateNewData loads the item named by the form's modelId and paramNumber
 * custom parameters. It shows the item's number, name and description read-only and spreads the
 * JSON over three fields. Clicking btnsave rebuilds the JSON from those fields, saves it, returns
 * the boolean result to the parent and closes. Save is disabled when getDisModelAdmin finds no
 * fidm model ids.
 */
package kd.epm.far.formplugin.common.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.form.control.Control;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.business.serviceHelper.MemberPermHelper;
import kd.epm.far.business.common.config.DMConfigServiceHelper;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseBasicPlugIn;

/**
 * 在线文档服务参数设置
 */
public class DMConfigEditFIDM02Plugin extends AbstractBaseBasicPlugIn {

    private static final String BTNSAVE = "btnsave";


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
            // A blank stored text falls back to a default JSON with empty appid and appsecrect and
            // a preset domain, so the fields are prefilled on first edit.
            if (StringUtils.isEmpty(configtext)) {
                configtext = "{\"appsecrect\":\"\",\"domain\":\"https://wwo.wps.cn/office/\",\"appid\":\"\"}";
            }
            JSONObject jsonObject  = JSON.parseObject(configtext);
            this.getModel().setValue("domain", jsonObject.getString("domain"));
            this.getModel().setValue("appid", jsonObject.getString("appid"));
            this.getModel().setValue("appsecrect", jsonObject.getString("appsecrect"));

        }


        // 参数设置 是否有管理权限  (应用的管理员) 可根据应用查询是否有管理员
        Set<Long> modelIds = MemberPermHelper.getDisModelAdmin("fidm");
        // A null or empty set means the user administers no fidm model. Only the save button is
        // disabled; the fields stay editable but cannot be stored.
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

        // Each field value is trimmed before storage. Only configtext carries the JSON, and the
        // plain config value is saved as an empty string.
        JSONObject jsonObject = JSON.parseObject("{}");
        jsonObject.put("domain", this.getValue("domain").toString().trim());
        jsonObject.put("appid", this.getValue("appid").toString().trim());
        jsonObject.put("appsecrect", this.getValue("appsecrect").toString().trim());

        boolean result = DMConfigServiceHelper.save(getCustomModelId(), geCustomtNumber(), "", jsonObject.toJSONString());
        this.getView().returnDataToParent(result);
        this.getView().close();
    }

    private Long getCustomModelId() {
        // Load and save both key the item by this model id and the paramNumber parameter, so
        // whoever opens the form must pass both.
        return LongUtil.toLong(this.getFormCustomParam("modelId"));
    }

    private String geCustomtNumber() {
        return (String) this.getFormCustomParam("paramNumber");
    }
}
