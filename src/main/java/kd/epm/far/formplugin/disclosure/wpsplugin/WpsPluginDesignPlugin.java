/*
 * Runs template chapter design in the WPS-plugin editing mode. dataInit loads the chapter, sends
 * it to the front end and caches the chapter's document id in the page cache. closedCallBack
 * handles child windows: preview windows return a serialized PreviewTaskInput that is dispatched
 * as a task. The task's close returns a preview URL, which is sent to the editor as a document to
 * open, and the copy window's result opens the new template for editing. evSave refuses to save
 * chapters last saved in WEBOFFICE or WPS mode and instead asks for confirmation. A Yes answer
 * reaches confirmCallBack and opens the template copy window through saveTemplate.
 */
package kd.epm.far.formplugin.disclosure.wpsplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.DisclosureCopyEnum;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.common.other.GeneralCopyHepler;
import kd.epm.far.business.common.other.dto.CopyFormParam;
import kd.epm.far.business.common.other.dto.CopyFormResult;
import kd.epm.far.business.fidm.base.DisclosureConstants;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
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
import kd.epm.far.business.fidm.wpsplugin.WpsPluginServiceHelper;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.disclosure.base.AbstractDesignPlugin;

/**
 * Wps编辑
 */
public class WpsPluginDesignPlugin extends AbstractDesignPlugin {

// 缓存章节对应的文档
    protected final static String KEY_CHAPTERDOCMAP = "KEY_CHAPTERDOCMAP";

    /**
     * 另存为模板对应的回调事件
     */
    protected final static String CALLBACKID_SAVETEPLATE_CLOSE = "callbackid_saveteplate_close";

    /**
     * Marks this plugin as the WPSPLUGIN editing mode.
     */
    @Override
    protected OpenWordEnum getWordView() {
        return OpenWordEnum.WPSPLUGIN;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // The base handler runs first; action ids not listed below are ignored here.
        super.closedCallBack(e);

        String actionId = e.getActionId();
        Object returnData = e.getReturnData();

        switch (actionId) {
            case "fidm_report_preview":
            case "fidm_report_preview_emr": {
                // 预览
                if (returnData != null) {
                    // The preview window returns a serialized string, which deSerializedBytes
                    // turns back into the task input before dispatch; a null return value does
                    // nothing.
                    PreviewTaskInput previewTaskParam = (PreviewTaskInput) deSerializedBytes((String) returnData);
                    if (previewTaskParam == null) {
                        return;
                    }
                    DisclosureTaskHepler.previewDispatch(this, this.getView(), previewTaskParam);
                }
                break;
            }
            case "task_preview_close_back": {
                // 预览 - 页面关闭触发
                PreviewTaskResult taskResult = DisclosureTaskHepler.getPreviewCallBackData(returnData);
                // A missing task result, preview result or URL ends silently; a failed task shows
                // its message instead.
                if (taskResult == null) {
                    return;
                }

                if (!taskResult.success) {
                    getView().showTipNotification(taskResult.message);
                    break;
                }

                ChapterPreviewResult previewResult = taskResult.getResult();
                if (previewResult == null) {
                    return;
                }

                String docUrl = previewResult.getPreviewUrl();
                if(StringUtils.isEmpty(docUrl)){
                    return;
                }

                String url = "";
                // A temporary file only needs a token added to its URL. Otherwise the document is
                // uploaded as a temporary file whose name comes from the selected chapter's name,
                // or from an empty title if the chapter is missing.
                if (previewResult.getTempFile()) {
                    url = DisclosureFileHelper.addToken(docUrl);
                } else {
                    String title = "";
                    // 生成报告名称
                    DynamicObject chapter = DisclosureChapterHelper.getChapter(this.getSelectChapterId(), false);
                    if (null != chapter) {
                        title = chapter.getString("name");
                    }
                    String fileName = DisclosureFileHelper.getRandFileName(title, null, true);

                    url = DisclosureFileHelper.uploadTempFile(docUrl, DisclosureFileHelper.getUrlPrefix(), fileName, true);
                }

                JSONObject data = new JSONObject();
                data.put("url", url);

                // The resulting URL goes to the editor as an open-document payload.
                Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_OPENDOC, data, "");
                SendToVue(result);
                break;
            }
            case "fidm_data_copy": {
                // 模板另存
                if (returnData != null) {
                    // The copy window returns CopyFormResult as JSON. The new template is marked
                    // with the WPSPLUGIN save type before it is opened in the template editor.
                    CopyFormResult copyFormResult = JSON.parseObject((String) returnData, CopyFormResult.class);
                    if (copyFormResult == null) {
                        return;
                    }

                    DisclosureTemplateHelper.updateTempateSaveWordType(copyFormResult.getNewId(), OpenWordEnum.WPSPLUGIN);

                    getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "WpsDesignPlugin_2", "epm-far-formplugin", new Object[0]));//保存成功

                    DisclosurePageJumpHelper.showTemplateEditByWeb(this.getView(), this.getDmModelId(), copyFormResult.getNewId());
                }

                break;
            }
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);

        String key = evt.getCallBackId();
        MessageBoxResult msResult = evt.getResult();
        switch (key) {
            // Only the save-as confirmation is handled; answering No leaves the chapter unsaved.
            case CALLBACKID_SAVETEPLATE_CLOSE: {
                if (msResult == MessageBoxResult.Yes) {
                    // 触发另存为
                    saveTemplate();
                }
                break;
            }
        }
    }


    @Override
    protected void dataInit(Long chapterId) {
        JSONObject result = null;
        try {

            DesignFormInput input = getDesignFormInput();
            // Without design-form input an empty permission map is used.
            Map<Long, String> chapterPermMap = input == null ? new LinkedHashMap<>(10) : input.getChapterPermMap();

            List<String> strTips = new ArrayList<>(2);

            result = WpsPluginServiceHelper.templateChapterEdit(this.getDmModelId(), chapterId, false, strTips, chapterPermMap);

            // Tips collected during loading are shown before the chapter payload is sent.
            strTips.forEach(m -> getView().showTipNotification(m));

            SendToVue(result);
        }
        catch (Exception ex) {
            //异常信息返回前端
            SendToVue(DisclosureDesignHelper.dataError(ex));
        }

        // 缓存KEY和文档配置
        this.cacheChapterDocMap(result);
    }


    /**
     * 缓存章节对应的文档配置
     */
    private void cacheChapterDocMap(JSONObject result) {
        if (result == null || result.getJSONObject("pageConfig") == null) {
            return;
        }

        Map<String, String> chapterDocMap = new HashMap<>(2);

        // Reloads the cached map so entries for other chapters survive. For example, a cache of
        // {"101":"d1"} plus selected chapter 102 with docId d2 becomes {"101":"d1","102":"d2"},
        // and re-caching 101 overwrites its value.
        if (this.getPageCache().get(KEY_CHAPTERDOCMAP) != null) {
            chapterDocMap = SerializationUtils.fromJsonString(this.getPageCache().get(KEY_CHAPTERDOCMAP), Map.class);
        }

        chapterDocMap.put(this.getSelectChapterId().toString(), result.getJSONObject("pageConfig").getString("docId"));

        this.getPageCache().put(KEY_CHAPTERDOCMAP, SerializationUtils.toJsonString(chapterDocMap));
    }


    @Override
    protected void evSave(String eventArgs) {

        // The chapter id comes from pageConfig.id in the save payload, with 0 as the default; 0 is
        // not a valid id, so a payload without it shows the select-chapter tip.
        Long chaperId = DisclosureJsonHelper.getValue(DisclosureJsonHelper.convert(eventArgs), "pageConfig", "id", 0L);
        if(!LongUtil.isvalidLong(chaperId)){
            getView().showTipNotification(ResManager.loadKDString("请选择章节后再保存。", "AbstractDesignPlugin_25", "epm-far-formplugin", new Object[0]));
            return;
        }

        // 保存判断编辑模式,不一样提示
        DynamicObject chapter = DisclosureChapterHelper.getChapter(chaperId);
        String savewordtype = chapter.getString("savewordtype");
        OpenWordEnum curOpenWordEnum = OpenWordEnum.getByType(savewordtype);
        // Chapters last saved in WEBOFFICE or WPS mode are not overwritten here; a Yes/No confirm
        // is shown and the method returns, leaving any save-as to confirmCallBack.
        if(OpenWordEnum.WEBOFFICE == curOpenWordEnum || OpenWordEnum.WPS == curOpenWordEnum) {
            String msg = String.format(ResManager.loadKDString("模板编辑方式原为“%1$s”，请确认是否用“%2$s”进行另存？", "AbstractDesignPlugin_24", "epm-far-formplugin", new Object[0]),
                    curOpenWordEnum.getName(), OpenWordEnum.WPSPLUGIN.getName());
            getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALLBACKID_SAVETEPLATE_CLOSE, this));

            return ;
        }

        // The success notice appears only when the helper reports the save as done.
        if (WpsPluginServiceHelper.saveTemplateChapter(this.getDmModelId(), chaperId, eventArgs)) {
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "WpsDesignPlugin_2", "epm-far-formplugin", new Object[0]));//保存成功
        }
    }


    @Override
    protected void isDocChanged() {
        // Asks the editor whether the selected chapter's document has changed, identifying the
        // chapter by id.
        JSONObject data = new JSONObject(2);
        data.fluentPut("id", this.getSelectChapterId());

        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_DOCUMENT_CHANGED, data, "");
        SendToVue(result);
    }


    @Override
    protected void evDocumentChanged(String eventArgs) {
        // The payload carries a boolean "data" flag and an optional "oper"; an empty oper leaves
        // the cached KEY_OPERATION unchanged.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        boolean isChanged = jsonObject.getBoolean("data");
        String oper = jsonObject.getString("oper");
        if (StringUtils.isNotEmpty(oper)) {
            this.getPageCache().put("KEY_OPERATION", oper);
        }
        this.isDocChangedResult(isChanged);
    }


    @Override
    protected void previewOper() {
        // Delegates to the base overload with true.
        this.previewOper(true);
    }


    /**
     * 保存模板，同模板复制
     */
    private void saveTemplate() {

        Long templateId = this.getTemplateId();
        // With no valid template id, no copy window is opened.
        if(!LongUtil.isvalidLong(templateId)) {
            return;
        }

        DynamicObject template = DisclosureTemplateHelper.getTemplate(templateId);

        String title = ResManager.loadKDString("报告模板复制", "DiscTemplateListPlugin_32", "epm-far-formplugin", new Object[0]);

        // 复制
        CopyFormParam formParam = new CopyFormParam();
        formParam.setDmModelId(this.getDmModelId());
        formParam.setType(DisclosureCopyEnum.Template.getType());
        formParam.setSoucreId(templateId);

        // 初始化编码 - 模板编码+web
        formParam.setInitNumber(template.getString("number").concat("web"));
        // 初始化名称 - 模板名称+web
        formParam.setInitName(template.getString("name").concat("web"));

        // Opens the general copy window with this plugin as its callback owner.
        GeneralCopyHepler.openWindow(this.getView(), this, title, formParam);
    }



}
