/*
 * Runs the web-based report chapter editor and moves data between server helpers and the front-end
 * control, sending every result through SendToVue. dataInit loads either one chapter or the report
 * as a whole. When collaborative editing is configured, it also attaches websocket data and
 * records the client id for this user. Save, document-changed and module-reset requests go to the
 * front end as props payloads, and the editor's answers arrive as evSave, evDocumentChanged and
 * evModuleDataReset. A module reset stores the posted content as word data, then dispatches an
 * asynchronous task. The task's result reaches resetDataResultSuccess.
 */
package kd.epm.far.formplugin.disclosure.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.config.DMConfigServiceHelper;
import kd.epm.far.business.common.enums.ConfigsettingEnum;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.model.dto.ModelDisplayInfoEx;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.fidm.base.DisclosureConstants;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.base.DisclosureLogHelper;
import kd.epm.far.business.fidm.base.DisclosureVueHelper;
import kd.epm.far.business.fidm.chapter.DisclosureChapterHelper;
import kd.epm.far.business.fidm.design.DisclosureDesignHelper;
import kd.epm.far.business.fidm.report.DisclosureReportHelper;
import kd.epm.far.business.fidm.report.dto.ModuleResetInput;
import kd.epm.far.business.fidm.report.dto.ReportEditFormInput;
import kd.epm.far.business.fidm.task.DisclosureTaskHepler;
import kd.epm.far.business.fidm.task.dto.ModuleResetTaskInput;
import kd.epm.far.business.fidm.task.dto.ModuleResetTaskResult;
import kd.epm.far.business.fidm.web.WebModuleResetHelper;
import kd.epm.far.business.fidm.web.WebServiceHelper;
import kd.epm.far.business.fidm.webSocket.WordWebSocketService;
import kd.epm.far.business.fidm.wordData.WordDataSaveHelper;
import kd.epm.far.business.fidm.wordData.dto.WordDataSaveDto;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.dynamic.MainPage;
import kd.epm.far.formplugin.disclosure.base.AbstractReportEidtPlugin;

/**
 * web报告编辑插件
 */
public class WebReportEditPlugin extends AbstractReportEidtPlugin implements
        UploadListener, BeforeF7SelectListener, MainPage {

    /**
     * Key of the toolbar control; registerListener adds item-click listeners to it so toolbar
     * clicks reach this plugin.
     */
    protected static final String  CTL_TOOLBAR_AP = "toolbarap";

    /**
     * Marks this plugin as the WEB editing mode.
     */
    @Override
    protected OpenWordEnum getWordView() {
        return OpenWordEnum.WEB;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addItemClickListeners(CTL_TOOLBAR_AP);
    }



    @Override
    protected void evSave(String eventArgs) {
        // item1 reports whether the chapter was saved and item2 whether it must be reloaded; both
        // can be true, so a success notice can be followed by a reload of the same chapter.
        Tuple<Boolean, Boolean> saveResult = WebServiceHelper.saveReportChapter(getReportId(), getSelectChapterId(), eventArgs);
        if(saveResult.item1) {
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractReportPlugin_21", "epm-far-formplugin", new Object[0]));
        }
        if(saveResult.item2){
            changeChapter(getSelectChapterId());
        }
    }

    @Override
    protected void evDocumentChanged(String eventArgs) {
        // The payload is JSON with a boolean "data" flag and an optional "oper" string; an empty
        // oper leaves any earlier KEY_OPERATION value in the page cache unchanged.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        boolean isChanged = jsonObject.getBoolean("data");
        String oper = jsonObject.getString("oper");
        if (StringUtils.isNotEmpty(oper)) {
            this.getPageCache().put("KEY_OPERATION", oper);
        }
        this.isDocChangedResult(isChanged);
    }

    @Override
    protected void dataInit(Long newChapterId) {

        JSONObject result = null;
        try {

            ReportEditFormInput input = getEditFormInput();
            // Without edit-form input an empty permission map is passed, so the helpers receive a
            // map rather than null.
            Map<Long, String> chapterPermMap = input == null ? new LinkedHashMap<>(10) : input.getChapterPermMap();

            List<String> strTips = new ArrayList<>(2);

            // 协同初始化
            this.setWebsocketUser(null);

            // A valid chapter id opens that chapter; otherwise the report-level overload is used,
            // with no collaboration data and no tips collected.
            if(LongUtil.isvalidLong(newChapterId)){
                JSONObject dataObj = WebServiceHelper.myReportChapterEdit(getDmModelId(), getReportId(), newChapterId, strTips, chapterPermMap);

                // 协同编辑构建
                boolean enabledCooperate = DMConfigServiceHelper.getBoolByNumber(ConfigsettingEnum.FIDM06.getNumber());
                // Collaboration data is added only when configuration FIDM06 is on, and it is
                // stored under "websocket" in the payload.
                if(enabledCooperate){
                    JSONObject websocket = WordWebSocketService.createWebsocketData(this, newChapterId.toString());
                    dataObj.put("websocket", websocket);
                }

                // Reads websocket.clientId with an empty default, so with collaboration off the
                // user is set to the default rather than left null.
                this.setWebsocketUser(
                        DisclosureJsonHelper.getValue(dataObj, "websocket", "clientId", ""));

                result = DisclosureDesignHelper.convertVueToFile(dataObj);
            }
            else {
                result = WebServiceHelper.myReportChapterEdit(getDmModelId(), getReportId(), chapterPermMap);
            }

            // Tips collected by the helper during loading are shown before the result is sent.
            strTips.forEach(m -> getView().showTipNotification(m));

            SendToVue(result);
        }
        catch (Exception ex) {
            //异常信息返回前端
            SendToVue(DisclosureDesignHelper.dataError(ex));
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
    protected void resetDataOper() {
        // Sends a module-data-reset request carrying the selected chapter id to the editor.
        JSONObject data = new JSONObject(2);
        data.fluentPut("id", this.getSelectChapterId());

        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_MODULEDATARESET, data, "");
        SendToVue(result);
    }


    @Override
    protected void evModuleDataReset(String eventArgs) {

        // An empty payload ends the reset before anything is saved or dispatched.
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(eventArgs)) {
            return;
        }

        Long selectChapterId = this.getSelectChapterId();

        // If the selected chapter cannot be loaded, nothing is stored and no task is started.
        DynamicObject chapter = DisclosureChapterHelper.getChapter(selectChapterId, false);
        if (null == chapter) {
            return;
        }

        Long dmModelId = this.getDmModelId();
        Long reportId = this.getReportId();

        DynamicObject report = DisclosureReportHelper.getReport(reportId);

        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
        ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();

        ModelDisplayInfoEx modelDisplayInfoEx = DisclosureReportHelper.getModelDisplayInfoEx(reportId);

        //保存wordData
        WordDataSaveDto<String> newWordDataSaveDto = new WordDataSaveDto();
        newWordDataSaveDto.setDmModelId(dmModelId);
        newWordDataSaveDto.setReportId(reportId);
        newWordDataSaveDto.setChapterId(selectChapterId);
        newWordDataSaveDto.setDownloadUrl("");
        newWordDataSaveDto.setSaveResult(eventArgs);
        Long htmlNodeId = WordDataSaveHelper.saveModuleResetInput(newWordDataSaveDto);

        List<DimensionInfo> dimDefaultMembers = DisclosureReportHelper.getDimList(dmModelId, reportId);

        ModuleResetInput input = new ModuleResetInput();
        input.setDmModelId(dmModelId);
        input.setReportId(reportId);
        input.setChapterId(selectChapterId);
        input.setDimensionInfos(dimDefaultMembers);
        // The module list starts empty, resetAll follows isResetDataALL, resetWord is always
        // false, and the modifier name is the report creator's name.
        input.setModuleList(new ArrayList<>(1));
        input.setModifyName(report.getString("creator.name"));
        input.setModelDisplayInfoEx(modelDisplayInfoEx);
        input.setResetAll(this.isResetDataALL());
        input.setResetWord(false);
        input.setHtmlNodeId(htmlNodeId);

        ModuleResetTaskInput taskInput = new ModuleResetTaskInput();
        taskInput.setInput(input);

        // The reset runs as a dispatched task, so this method returns before the reset finishes;
        // the log is written as SUCCESS right after dispatch, with the operation name chosen by
        // the reset-all flag.
        DisclosureTaskHepler.moduleResetDispatch(this, this.getView(), taskInput);

        // 记录日志
        DisclosureLogHelper.writeReportChapter(OperationResult.SUCCESS,
                this.isResetDataALL() ? OperationName.DATA_UPDATA : OperationName.DATA_FAILUPDATA,
                modelInfo, report, chapter);
    }


    @Override
    protected void resetDataResultSuccess(ModuleResetTaskResult taskResult) {
        try {
            // Converts the task's result into the front-end payload; a conversion failure is sent
            // as an error payload.
            JSONObject result = WebModuleResetHelper.moduleResetReturn(taskResult.getResult());
            SendToVue(result);
        }
        catch (Exception ex) {
            //异常信息返回前端
            SendToVue(DisclosureDesignHelper.dataError(ex));
        }
    }

    @Override
    public boolean saveDoc() {
        // Checks run in this order: a chapter is selected, the chapter name is not blank, and the
        // analysis template permission message is empty. The first failure shows a tip and returns
        // false.
        if(!this.checkSelectReportChapter()){
            return false;
        }

        Long chapterId = this.getSelectChapterId();
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        if(kd.bos.dataentity.utils.StringUtils.isBlank(chapter.getString("name"))){
            getView().showTipNotification(ResManager.loadKDString("文件名不能为空。", "AbstractReportPlugin_23", "epm-far-formplugin", new Object[0]));
            return false;
        }

        String msg = checkAnalysisTemplatePerm();
        if (!kd.bos.dataentity.utils.StringUtils.isEmpty(msg)) {
            getView().showTipNotification(msg);
            return false;
        }

        //保存
        SendToVue(DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_SAVE));

        return true;
    }
}
