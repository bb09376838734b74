/*
 * Edits disclosure template chapters in web mode: it loads a chapter's editing data into the Vue
 * custom control, saves edits back, and handles callbacks from the windows it opens. Saving a
 * chapter whose stored save type is WebOffice or WPS first asks for confirmation. On Yes,
 * saveTemplate opens the generic copy window, and the "fidm_data_copy" branch then records WEB as
 * the new template's save type and opens it for web editing. Preview windows return their
 * parameters or task results through closedCallBack, which dispatches the preview task and later
 * shows the resulting URL. Vue answers change checks through evDocumentChanged, which caches any
 * pending operation before handing on the flag.
 */
package kd.epm.far.formplugin.disclosure.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.config.DMConfigServiceHelper;
import kd.epm.far.business.common.enums.ConfigsettingEnum;
import kd.epm.far.business.common.enums.DisclosureCopyEnum;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.common.other.GeneralCopyHepler;
import kd.epm.far.business.common.other.dto.CopyFormParam;
import kd.epm.far.business.common.other.dto.CopyFormResult;
import kd.epm.far.business.fidm.base.DisclosureConstants;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.base.DisclosureVueHelper;
import kd.epm.far.business.fidm.chapter.DisclosureChapterHelper;
import kd.epm.far.business.fidm.design.DisclosureDesignHelper;
import kd.epm.far.business.fidm.design.DisclosurePageJumpHelper;
import kd.epm.far.business.fidm.design.dto.ChapterPreviewResult;
import kd.epm.far.business.fidm.design.dto.DesignFormInput;
import kd.epm.far.business.fidm.task.DisclosureTaskHepler;
import kd.epm.far.business.fidm.task.dto.PreviewTaskInput;
import kd.epm.far.business.fidm.task.dto.PreviewTaskResult;
import kd.epm.far.business.fidm.template.DisclosureTemplateHelper;
import kd.epm.far.business.fidm.web.WebServiceHelper;
import kd.epm.far.business.fidm.webSocket.WordWebSocketService;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.disclosure.base.AbstractDesignPlugin;

/**
 * @contructor WebDesignPlugin()
 * @description 网页编辑表单
 */
public class WebDesignPlugin extends AbstractDesignPlugin {

    /**
     * Callback id that links the confirm box raised in evSave to the Yes branch in
     * confirmCallBack, so both must use this same constant.
     */
    protected static final String CALLBACKID_SAVETEPLATE_CLOSE = "callbackid_saveteplate_close"; //保存模板

    /**
     * 获取当前订阅原生插件方式
     * @return OpenWordEnum
     */
    @Override
    protected OpenWordEnum getWordView() {
        return OpenWordEnum.WEB;
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        switch (actionId) {
            case "fidm_report_preview":
            case "fidm_report_preview_emr":
                if (returnData != null){
                    // Both report preview variants return a serialized string that
                    // deSerializedBytes decodes; if nothing decodes, the callback ends without
                    // dispatching a preview.
                    PreviewTaskInput previewTaskParam = (PreviewTaskInput) deSerializedBytes((String) returnData);
                    if (previewTaskParam == null) {
                        return;
                    }
                    DisclosureTaskHepler.previewDispatch(this, getView(), previewTaskParam);
                }
                break;
            case "task_preview_close_back":
                // Result of the preview task itself: a failed task only shows its message, while a
                // successful one with a ChapterPreviewResult opens that preview by URL.
                PreviewTaskResult taskResult = DisclosureTaskHepler.getPreviewCallBackData(returnData);
                if (taskResult == null) {
                    return;
                }
                // break here has the same effect as return, since nothing runs after the switch.
                if (!taskResult.success) {
                    getView().showTipNotification(taskResult.message);
                    break;
                }
                ChapterPreviewResult previewResult = taskResult.getResult();
                if (previewResult == null) {
                    return;
                }
                WebServiceHelper.previewByUrl(getView(), getBizAppId(), getDmModelId(), previewResult);
                break;
            case "fidm_data_copy":
                if (returnData != null){
                    // The copy window returns its result as a JSON string, parsed into
                    // CopyFormResult to get the new template id.
                    CopyFormResult copyFormResult = JSON.parseObject((String) returnData, CopyFormResult.class);
                    if (copyFormResult == null) {
                        return;
                    }
                    // Records WEB as the new template's save type before it is opened in the web
                    // editor.
                    DisclosureTemplateHelper.updateTempateSaveWordType(copyFormResult.getNewId(), OpenWordEnum.WEB);
                    getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "DiscTemplateListPlugin_13", "epm-far-formplugin"));
                    DisclosurePageJumpHelper.showTemplateEditByWeb(getView(), getDmModelId(), copyFormResult.getNewId());
                }
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        MessageBoxResult msResult = evt.getResult();
        switch (key) {
            // Only Yes starts the copy; No or closing the box leaves the chapter unsaved.
            case CALLBACKID_SAVETEPLATE_CLOSE:
                if (msResult == MessageBoxResult.Yes) {
                    saveTemplate();
                }
                break;
        }
    }

    /**
     * 网页模式保存
     * @param eventArgs 参数
     */
    @Override
    protected void evSave(String eventArgs) {
        // The chapter id is read from pageConfig.id in the event JSON, defaulting to 0L when
        // absent; an invalid id stops the save with a tip.
        Long chaperId = DisclosureJsonHelper.getValue(DisclosureJsonHelper.convert(eventArgs), "pageConfig", "id", 0L);
        if (!LongUtil.isvalidLong(chaperId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择章节后再保存。", "AbstractDesignPlugin_25", "epm-far-formplugin"));
            return;
        }
        DynamicObject chapter = DisclosureChapterHelper.getChapter(chaperId);
        String savewordtype = chapter.getString("savewordtype");
        OpenWordEnum curOpenWordEnum = OpenWordEnum.getByType(savewordtype);
        // A chapter last saved by WebOffice or WPS is not overwritten in place; the user is asked
        // to save a web copy instead. Any other type, including one that getByType does not match,
        // is saved directly.
        if (OpenWordEnum.WEBOFFICE == curOpenWordEnum || OpenWordEnum.WPS == curOpenWordEnum) {
            String msg = String.format(ResManager.loadKDString("模板编辑方式原为“%1$s”，请确认是否用“%2$s”进行另存？", "AbstractDesignPlugin_24", "epm-far-formplugin"), curOpenWordEnum.getName(), OpenWordEnum.WEB.getName());
            this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALLBACKID_SAVETEPLATE_CLOSE, this));
        }
        else {
            // The success notice appears only when the helper reports true; a false result shows
            // nothing here.
            if (WebServiceHelper.saveTemplateChapter(getDmModelId(), chaperId, eventArgs)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractDesignPlugin_2", "epm-far-formplugin"));
            }
        }

    }

    /**
     * 初始化填报数据
     * @param chapterId 章节ID
     */
    @Override
    protected void dataInit(Long chapterId) {
        JSONObject result = null;
        try {
            DesignFormInput input = getDesignFormInput();
            // Without design input, an empty permission map is used (initial capacity 10).
            Map<Long, String> chapterPermMap = input == null ? new LinkedHashMap<>(10) : input.getChapterPermMap();
            List<String> strTips = new ArrayList<>(2);
            // The websocket user is cleared before loading, so a load that fails leaves no earlier
            // client id behind.
            setWebsocketUser(null);
            JSONObject dataObj = WebServiceHelper.templateChapterEdit(getDmModelId(), chapterId, false, strTips, chapterPermMap);
            // Cooperative editing is governed by config FIDM06. Only when it is on is websocket
            // data for this chapter's id attached; otherwise the clientId lookup below falls back
            // to "".
            boolean enabledCooperate = DMConfigServiceHelper.getBoolByNumber(ConfigsettingEnum.FIDM06.getNumber());
            if(enabledCooperate) {
                dataObj.put("websocket", WordWebSocketService.createWebsocketData(this, chapterId.toString()));
            }
            setWebsocketUser(DisclosureJsonHelper.getValue(dataObj, "websocket", "clientId", ""));
            // Tips collected by templateChapterEdit during loading are shown one notification
            // each.
            strTips.forEach(m -> this.getView().showTipNotification(m));
            result = DisclosureDesignHelper.convertVueToFile(dataObj);
            SendToVue(result);
        }
        catch (Exception ex) {
            // Any failure is sent to Vue as an error payload instead of propagating out of the
            // plugin.
            SendToVue(DisclosureDesignHelper.dataError(ex));
        }
    }

    @Override
    protected void isDocChanged() {
        // Asks Vue whether the selected chapter's document has changed; the answer returns through
        // evDocumentChanged.
        JSONObject data = new JSONObject(2);
        data.fluentPut("id", getSelectChapterId());
        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_DOCUMENT_CHANGED, data, "");
        SendToVue(result);
    }

    @Override
    protected void evDocumentChanged(String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        // "data" carries the change flag, and "oper" optionally names the pending operation. The
        // operation is cached only when non-empty, so a previously cached value is otherwise kept.
        boolean isChanged = jsonObject.getBoolean("data");
        String oper = jsonObject.getString("oper");
        if(StringUtils.isNotEmpty(oper)) {
            getPageCache().put("KEY_OPERATION", oper);
        }
        isDocChangedResult(isChanged);
    }

    /**
     * 保存模板
     */
    private void saveTemplate() {
        Long templateId = getTemplateId();
        // Without a valid template id the copy window is silently not opened.
        if (!LongUtil.isvalidLong(templateId)) {
            return;
        }
        //获取待复制报告
        DynamicObject template = DisclosureTemplateHelper.getTemplate(templateId);
        String title = ResManager.loadKDString("报告模板复制", "DiscTemplateListPlugin_32", "epm-far-formplugin");
        CopyFormParam formParam = new CopyFormParam();
        formParam.setDmModelId(getDmModelId());
        formParam.setType(DisclosureCopyEnum.Template.getType());
        formParam.setSoucreId(templateId);
        // The copy's initial number and name are the original's with "web" appended, e.g. number
        // "T01" becomes "T01web".
        formParam.setInitNumber(template.getString("number").concat("web"));
        formParam.setInitName(template.getString("name").concat("web"));
        //初始化页面参数
        GeneralCopyHepler.openWindow(getView(), this, title, formParam);
    }

}
