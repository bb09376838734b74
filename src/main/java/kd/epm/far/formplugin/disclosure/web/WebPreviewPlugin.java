/*
 * Shows a preview of a rendered chapter from a ChapterPreviewResult that the opener passes as JSON
 * in the custom parameter "previewResult". On creation it sends the preview view data to the Vue
 * custom control and shows any tips. The download button pushes a client download action for the
 * preview URL. Each use re-parses the parameter, and an empty or unparsable value raises a
 * KDBizException.
 */
package kd.epm.far.formplugin.disclosure.web;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.design.DisclosureDesignHelper;
import kd.epm.far.business.fidm.design.dto.ChapterPreviewResult;
import kd.epm.far.business.fidm.web.WebServiceHelper;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;
import kd.epm.far.formplugin.common.dynamic.MainPage;

/**
 * @contructor WebPreviewPlugin()
 * @description 网页预览表单
 */
public class WebPreviewPlugin extends AbstractBaseDMFormPlugin implements MainPage {

    protected static final String CTL_CUSTOMCONTROLAP = "customcontrolap";

    @Override
    public void registerListener(EventObject e) {
        // The app id is reset before base registration, and again in afterCreateNewData before the
        // data loads.
        DisclosureFormHelper.resetAppId(this.getView());
        super.registerListener(e);
        this.addClickListeners("btndownload");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case "btndownload":
                ChapterPreviewResult previewResult = getReportPreviewResult();
                // A temporary file's preview URL is used as is; otherwise the URL is treated as an
                // attachment path and expanded to a full URL.
                if (previewResult.getTempFile()) {
                    this.getView().getService(IClientViewProxy.class).addAction("download", previewResult.getPreviewUrl());
                }
                else {
                    String docUrl = UrlService.getAttachmentFullUrl(previewResult.getPreviewUrl());
                    this.getView().getService(IClientViewProxy.class).addAction("download", docUrl);
                }
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        DisclosureFormHelper.resetAppId(this.getView());
        super.afterCreateNewData(e);
        dataInit();
    }

    /**
     * 自定义事件
     * @param evt
     */
    @Override
    public void customEvent(CustomEventArgs evt) {
        super.customEvent(evt);
    }

    //region about vue

    /**
     * 发送数据给vue
     * @param data
     */
    protected void SendToVue(Object data) {
        CustomControl custom = this.getView().getControl(CTL_CUSTOMCONTROLAP);
        custom.setData(data);
    }

    //endregion

    private void dataInit() {
        // The parameter is read outside the try, so a missing preview raises the business
        // exception to the user instead of being sent to Vue as an error payload.
        ChapterPreviewResult previewResult = getReportPreviewResult();
        try {
            JSONObject result = WebServiceHelper.previewView(previewResult);
            SendToVue(result);
            // Tips are shown only when the list exists and is non-empty.
            if (previewResult.getTips() != null && previewResult.getTips().size() > 0) {
                previewResult.getTips().forEach(m -> this.getView().showTipNotification(m));
            }
        }
        catch (Exception ex) {
            SendToVue(DisclosureDesignHelper.dataError(ex));
        }
    }

    private ChapterPreviewResult getReportPreviewResult() {
        String jsonStr = (String)this.getFormCustomParam("previewResult");
        if (StringUtils.isEmpty(jsonStr)) {
            throw new KDBizException(ResManager.loadKDString("预览参数为空，请重新操作。", "AbstractDesignPlugin_20", "epm-far-formplugin"));
        }
        ChapterPreviewResult previewResult = JSONObject.parseObject(jsonStr, ChapterPreviewResult.class);
        if (previewResult == null) {
            throw new KDBizException(ResManager.loadKDString("预览参数为空，请重新操作。", "AbstractDesignPlugin_20", "epm-far-formplugin"));
        }
        return previewResult;
    }

    public Long getDmModelId() {
        // The model id comes from custom parameter KEY_MODEL_ID and is null when the opener did
        // not set it.
        Long modelId = (Long)this.getFormCustomParam("KEY_MODEL_ID");
        return modelId;
    }
}
