/*
 * Acts as an intermediate page for the WPS plugin: when the page is created it builds the target
 * URL and sends it to its custom control. dataInit reads documentFormType, documentFormId and a
 * comma-separated list of extra parameter names from the form's custom parameters. A recognised
 * form type has its URL built from the form id and those extra values. Any other type uses the raw
 * "url" parameter with the Default type, and any failure is sent to the control as an error
 * payload.
 */
package kd.epm.far.formplugin.disclosure.wpsplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.DocumentFormType;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.design.DisclosureDesignHelper;
import kd.epm.far.business.fidm.wpsplugin.WpsPluginServiceHelper;
import kd.epm.far.business.fidm.wpsplugin.WpsPluginUrlHelper;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;
import kd.epm.far.formplugin.common.dynamic.MainPage;

/**
 * Wps中转页面
 */
public class WpsPluginMiddlePlugin extends AbstractBaseDMFormPlugin implements MainPage {
    protected static final String CTL_CUSTOMCONTROLAP = "customcontrolap";


    @Override
    public void registerListener(EventObject e) {
        // The app id is reset before the base class handles the event, both here and when new data
        // is created.
        DisclosureFormHelper.resetAppId(this.getView());
        super.registerListener(e);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        DisclosureFormHelper.resetAppId(this.getView());

        super.afterCreateNewData(e);

        this.dataInit();
    }


    @Override
    public void customEvent(CustomEventArgs evt) {
        super.customEvent(evt);
    }


    protected void SendToVue(Object data) {
        // Every payload for the front end passes through this custom control.
        CustomControl custom = this.getView().getControl(CTL_CUSTOMCONTROLAP);
        custom.setData(data);
    }



    private void dataInit() {
        JSONObject result = null;
        Map<String, Object> customParams = new HashMap<>(8);
        try {

            String documentFormType = (String) this.getFormCustomParam("documentFormType");
            String documentFormId = (String) this.getFormCustomParam("documentFormId");
            String middlePagefields = (String) this.getFormCustomParam("middlePagefields");

            // 额外参数处理
            if (StringUtils.isNotEmpty(middlePagefields)) {
                // Each non-empty name in the list is copied with its parameter value; for example,
                // "a,,b" copies a and b and skips the empty entry.
                String[] fields = middlePagefields.split(",");
                for (String f : fields) {
                    if (StringUtils.isNotEmpty(f)) {
                        customParams.put(f, this.getFormCustomParam(f));
                    }
                }
            }

            // An unrecognised or missing form type falls back to the caller-supplied "url"
            // parameter.
            if(DocumentFormType.getByType(documentFormType) != null) {
                // 构建URL
                String url = WpsPluginUrlHelper.buildUrl(documentFormId, customParams);
                result = WpsPluginServiceHelper.dataMiddle(documentFormType,url);
            } else {
                // 未识别的表单类型，直接使用传入的url
                String url = (String)this.getFormCustomParam("url");
                result = WpsPluginServiceHelper.dataMiddle(DocumentFormType.Default.getType(),url);
            }

            SendToVue(result);
        }
        catch (Exception ex) {
            //异常信息返回前端
            SendToVue(DisclosureDesignHelper.dataError(ex));
        }
    }
}
