/*
 * Base plugin for the report editing page. On creation it reads the model and report ids from the
 * form parameters. It then builds a ReportEditFormInput holding the permissions, the edit flag,
 * cooperative mode and whether the report has a single chapter, stores it as JSON in the page
 * cache, and opens the first permitted chapter. Toolbar clicks, confirm dialogs, closed child
 * pages and custom events from the front-end control all lead into a few flows: chapter switching
 * through changeChapter, resets and validation resets that confirm first and then dispatch a task,
 * downloads, and draft or finalize. State is shared only through page-cache keys: the selected
 * chapter, the pending operation, the reset type, the websocket client id and the stashed
 * validation arguments. Subclasses fill in the empty hooks for saving, change detection, chapter
 * loading and reset.
 */
package kd.epm.far.formplugin.disclosure.base;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.config.DMConfigServiceHelper;
import kd.epm.far.business.common.enums.ConfigsettingEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.enums.MyReportStatusEnum;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.strategy.ModelStrategy;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.eb.EbServiceHelper;
import kd.epm.far.business.eb.dto.EbDataset;
import kd.epm.far.business.fidm.base.DisclosureConstants;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.base.DisclosureVueHelper;
import kd.epm.far.business.fidm.chapter.DisclosureChapterHelper;
import kd.epm.far.business.fidm.chapter.LockChapterHelper;
import kd.epm.far.business.fidm.design.DisclosureDesignHelper;
import kd.epm.far.business.fidm.gpt.DiscloseGPTService;
import kd.epm.far.business.fidm.module.calculate.var.dto.ValidationCheckResult;
import kd.epm.far.business.fidm.perm.PermClassBaseHelper;
import kd.epm.far.business.fidm.perm.PermClassReportHelper;
import kd.epm.far.business.fidm.report.DisclosureReportFileHelper;
import kd.epm.far.business.fidm.report.DisclosureReportHelper;
import kd.epm.far.business.fidm.report.ReportChapterHelper;
import kd.epm.far.business.fidm.report.ReportValidationResetService;
import kd.epm.far.business.fidm.report.dto.ReportEditFormInput;
import kd.epm.far.business.fidm.report.dto.ValidationResetInput;
import kd.epm.far.business.fidm.task.DisclosureTaskHepler;
import kd.epm.far.business.fidm.task.dto.ModuleResetTaskResult;
import kd.epm.far.business.fidm.task.dto.ValidationResetTaskInput;
import kd.epm.far.business.fidm.task.dto.ValidationResetTaskResult;
import kd.epm.far.business.fidm.web.WebServiceHelper;
import kd.epm.far.business.fidm.webSocket.WordWebSocketService;
import kd.epm.far.business.fidm.webSocket.dto.WordWebSocketCommand;
import kd.epm.far.common.common.enums.Permission.DataTypeEnum;
import kd.epm.far.common.common.util.GlobalIdUtil;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;
import kd.epm.far.formplugin.common.dynamic.MainPage;
import kd.epm.far.formplugin.emr.adapter.EMRReportEditorAdapterHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description: 报告编辑页面
 */
public class AbstractReportEidtPlugin extends AbstractBaseDMFormPlugin implements MainPage {

    /**
     * Keys of controls on the form. CTL_CUSTOMCONTROLAP is the custom control that receives every
     * SendToVue payload. EBDATASET is the dataset combo, which initModelControl makes visible only
     * when the model type is EB.
     */
    protected static final String CTL_MODEL = "model";
    protected static final String CTL_CUSTOMCONTROLAP = "customcontrolap";
    protected static final String EBDATASET = "ebdataset";
    public static final String CTL_FLEXPANELAP = "filter";
    /**
     * Toolbar item keys matched in itemClick. BTN_CLICK_CHAPTER is not a toolbar case there; it is
     * only compared as a stored operation in isDocChangedResult.
     */
    protected static final String BTN_SAVE = "btn_save";
    protected static final String BTN_FINALIZE = "btn_finalize";
    protected static final String BTN_DRAFT = "btn_draft";
    protected static final String BTN_DOWNLOADWORD = "btn_downloadword";
    protected static final String BTN_DOWNLOADPDF = "btn_downloadpdf";
    protected static final String BTN_DOWNLOADREPORT_WORD = "btn_downloadreport_word";
    protected static final String BTN_DOWNLOADREPORT_PDF = "btn_downloadreport_pdf";
    protected static final String BTN_CHAPTER_INFO = "btn_chapter_info";
    protected static final String BTN_REFRESH = "btn_refresh";
    protected static final String BTN_RESET = "btn_reset";
    protected static final String BTN_ERRORRESET = "btn_errorreset";
    protected static final String BTN_VALIDATIONSHOW = "btn_validationshow";
    protected static final String BTN_EXIT = "btn_exit";
    protected static final String BTN_CLICK_CHAPTER = "btn_click_chapte";
    /**
     * Name of the form custom parameter that carries the report id; initEditFormInput and
     * getReportId both read it.
     */
    protected static final String PARAM_REPORT_ID = "reportId";
    /**
     * Callback ids. REPORTCHAPTER_BASEINFO_CLOSED is matched in closedCallBack and the rest in
     * confirmCallBack. FIDM_MSG_CLOSE closes the view whichever button was pressed.
     */
    protected static final String REPORTCHAPTER_BASEINFO_CLOSED = "REPORTCHAPTER_BASEINFO_CLOSED";
    protected static final String REPORT_RESET_CLOSEDCALLBACK = "REPORT_RESET_CLOSEDCALLBACK";
    protected static final String REPORT_ERRORRESET_CLOSEDCALLBACK = "REPORT_ERRORRESET_CLOSEDCALLBACK";
    protected static final String CALLBACKID_REPORT_REFRESH = "callbackid_report_refresh";
    protected static final String CALLBACKID_CHAPTER_REFRESH = "callbackid_chapter_refresh";
    protected static final String CALLBACKID_CHAPTER_CLOSE = "callbackid_chapter_close";
    protected static final String FIDM_MSG_CLOSE = "fidm_msg_close";
    protected static final String REPORT_VALIDATION_RESET_CLOSEDCALLBACK = "REPORT_VALIDATION_RESET_CLOSEDCALLBACK";

    /**
     * Page-cache keys. KEY_OPERATION records whether a refresh or an exit is pending.
     * KEY_CHAPTER_VUE holds the selected chapter id as text. KEY_RESET_TYPE holds the last reset
     * button. KEY_DESIGN_REPORT_INNPUT holds the JSON form input. KEY_WORD_SOCKETCLIENT_ID holds
     * the websocket client. KEY_VALIDATION_RESET holds the raw event arguments between the confirm
     * dialog and the task dispatch.
     */
    protected static final String KEY_OPERATION = "KEY_OPERATION";
    protected static final String KEY_CHAPTER_VUE = "KEY_CHAPTER_VUE";
    protected static final String KEY_RESET_TYPE = "KEY_RESET_TYPE";
    protected static final String KEY_DESIGN_REPORT_INNPUT = "KEY_DESIGN_REPORT_INNPUT";
    protected static final String KEY_WORD_SOCKETCLIENT_ID = "KEY_WORD_SOCKETCLIENT_ID";
    protected static final String KEY_VALIDATION_RESET = "KEY_VALIDATION_RESET";

    /** 默认web编辑模式，子类复写 */
    protected OpenWordEnum getWordView() {
        // With WEB returned, setRefreshControl may show the validation button; any other value
        // hides it for every chapter.
        return OpenWordEnum.WEB;
    }

    /**
     * 重新保留appId
     *
     */
    @Override
    public void initialize() {
        // The same app-id reset is repeated at the start of registerListener and
        // afterCreateNewData, each time ahead of the superclass call.
        DisclosureFormHelper.resetAppId(getView());
        super.initialize();
    }

    /**
     * 重新保留appId
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        DisclosureFormHelper.resetAppId(getView());
        super.registerListener(e);
        // Only the toolbar with key toolbarap is registered, so itemClick sees only its items.
        this.addItemClickListeners("toolbarap");
    }

    /**
     * 重新保留appId，初始化参数
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        DisclosureFormHelper.resetAppId(getView());
        super.afterCreateNewData(e);
        // The order is needed. initEditFormInput must run before initModelControl,
        // checkReportStatus and dataInit, because all three read the cached input through
        // getEditFormInput or getReportId. When the report has no permission, no input is cached:
        // initModelControl then returns at once and dataInit falls back to an empty permission
        // map.
        initModel();
        // 编辑所需要的参数
        initEditFormInput();
        //初始化模型字段
        initModelControl();
        //初始化参数的f7
        initParamsF7();
        //检查是否可编辑
        checkReportStatus();
        //加载章节树和章节数据
        dataInit();
    }
    private void initModel() {
        // The parameter is cast to Long. A missing value is cached as the text "null", because
        // String.valueOf on a null object gives that string.
        Long modelId = (Long) this.getFormCustomParam("KEY_MODEL_ID");
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        setValue(CTL_MODEL, modelId);
        // The model field is filled and then disabled, so the model cannot be changed from this
        // page.
        getView().setEnable(Boolean.FALSE, CTL_MODEL);
    }

    /**
     * Fills the dataset combo for EB models, then copies the report's stored ebdataset value into
     * the field and sets its visibility from the model type. Returns early when no form input is
     * cached.
     */
    private void initModelControl() {
        ReportEditFormInput input = getEditFormInput();
        if (input == null) {
            return;
        }
        Long dmModelId = input.getDmModelId();
        boolean isShowEbdataset = false;
        if (LongUtil.isvalidLong(dmModelId)) {
            ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
            ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();
            if (DisModelTypeEnum.EB.getType().equals(modelInfo.getModelType())) {
                isShowEbdataset = true;
                setEBDataSetComboEdit(dmModelId);
            }
        }
        String ebdataset = null;
        // The report may be missing; in that case the field is set to null.
        DynamicObject report = DisclosureReportHelper.getReport(input.getReportId(), false);
        if (report != null) {
            ebdataset = report.getString(EBDATASET);
        }
        // Only the field update and the visibility change are guarded here, and their failures are
        // logged rather than thrown. Errors from the model or dataset lookups above still
        // propagate.
        try {
            getModel().setValue(EBDATASET, ebdataset);
            getView().setVisible(isShowEbdataset, EBDATASET);
        } catch (Exception ex) {
            this.logger.error("initModelControl fail", ex);
        }
    }

    /**
     * Returns silently when the form has no EBDATASET control. Each dataset becomes one combo
     * item, with the name as the display text and the number as the value; for example, name
     * "Sales" and number "DS01" give an item showing Sales whose stored value is DS01.
     */
    private void setEBDataSetComboEdit(Long dmModelId) {
        Control ebPanel = getControl(EBDATASET);
        if (ebPanel == null) {
            return;
        }
        ComboEdit comboEdit = (ComboEdit) this.getControl(EBDATASET);
        // 如果模型类型是EB模型，根据 mainmodel，获取数据集，并且显示出来
        DynamicObject model = ModelStrategy.getStrategy(DisModelTypeEnum.EB).getModel(dmModelId);
        // Datasets are looked up by the shownumber of the EB model record, not by the model id.
        List<EbDataset> datasets = EbServiceHelper.getDataset(model.getString("shownumber"));
        List<ComboItem> items = Lists.newArrayListWithExpectedSize(datasets.size());
        // An empty dataset list clears the combo items and leaves the visibility unchanged here.
        if (CollectionUtils.isEmpty(datasets)) {
            comboEdit.setComboItems(items);
            return;
        }
        for (EbDataset data : datasets) {
            items.add(new ComboItem(new LocaleString(data.getName()), data.getNumber()));
        }
        comboEdit.setComboItems(items);
        getView().setVisible(true, EBDATASET);
    }

    /**
     * 初始化编辑相关持久化字段
     */
    protected void initEditFormInput() {
        // The report id always comes from the form parameter, not from the cache, so each call
        // rebuilds the input from scratch. changeChapter calls this on every switch, so
        // permissions and the edit flag are re-read each time.
        Long reportId = (Long) this.getFormCustomParam(PARAM_REPORT_ID);

        //检察权限
        String perm = PermClassReportHelper.getReportPerm(reportId);
        // With no permission, the message's FIDM_MSG_CLOSE callback closes the view. Nothing is
        // written to the cache, so any input cached earlier stays in place.
        if (PermClassBaseHelper.isNoPerm(perm)) {
            String msg = ResManager.loadKDString("报告无权限或已删除。", "AbstractChapterPlugin_15", "epm-far-formplugin");
            this.getView().showMessage(msg, MessageTypes.Default,
                    new ConfirmCallBackListener(FIDM_MSG_CLOSE));
            return;
        }
        DynamicObject report = DisclosureReportHelper.getReport(reportId);

        // Cooperative editing is only considered when documents open in WEB mode and the FIDM06
        // setting is on. Otherwise it stays false, which makes releaseChapter and
        // setRefreshSaveControl use chapter locks.
        boolean enabledCooperate = false;
        //打开文档控件配置
        String openType = DMConfigServiceHelper.getAndCheckOpenWordEnum();
        if (OpenWordEnum.WEB.getType().equals(openType)) {
            enabledCooperate = DMConfigServiceHelper.getBoolByNumber(ConfigsettingEnum.FIDM06.getNumber());
        }
        Map<Long, String> chapterPermMap = PermClassReportHelper.getChapterPermMapByReport(getDmModelId(), reportId);
        ReportEditFormInput formInput = new ReportEditFormInput();
        formInput.setDmModelId(this.getDmModelId());
        formInput.setReportId(reportId);

        formInput.setReportPerm(perm);
        formInput.setChapterPermMap(chapterPermMap);
        // An isedit value of "0" marks the report as editable; checkReportBeforeLocked applies the
        // same rule.
        formInput.setEdit("0".equals(report.getString("isedit")));
        formInput.setEnabledCooperate(enabledCooperate);
        formInput.setSingleReportChapter(ReportChapterHelper.isSingleReportChapter(reportId));
        // Every reader goes through getEditFormInput, which parses a fresh copy from this JSON.
        // Changes made to a returned object are therefore lost unless the object is written back
        // under this key.
        this.getPageCache().put(KEY_DESIGN_REPORT_INNPUT, JSON.toJSONString(formInput));
    }

    /**
     * 获取当前页面核心字段
     */
    protected ReportEditFormInput getEditFormInput() {
        // Returns null until initEditFormInput has cached an input, which also covers the case
        // where the report had no permission. Callers treat null as "skip".
        String data = this.getPageCache().get(KEY_DESIGN_REPORT_INNPUT);
        if (data == null) {
            return null;
        }
        return JSON.parseObject(data, ReportEditFormInput.class);
    }

    private void initParamsF7() {
        // The model id comes from the form parameter, the same source as getDmModelId.
        Long modelId = (Long) this.getFormCustomParam("KEY_MODEL_ID");
        this.initParamsF7(modelId, this.getReportId(), this.getView());
    }

    /**
     * Always reads the form parameter; the copy that initModel put in the page cache is not used
     * here.
     */
    public Long getDmModelId() {
        Long modelId = (Long) this.getFormCustomParam("KEY_MODEL_ID");
        return modelId;
    }

    /**
     * Prefers the report id in the cached input and falls back to the form parameter when nothing
     * is cached. Since the input is built from that same parameter, the two normally agree.
     */
    protected Long getReportId() {
        ReportEditFormInput input = getEditFormInput();
        Long reportId = (Long) this.getFormCustomParam(PARAM_REPORT_ID);
        if (input != null) {
            reportId = input.getReportId();
        }
        return reportId;
    }

    /**
     * 释放章节锁
     */
    protected void releaseChapter(String chapterId) {
        // Locks are used only when cooperative editing is off, so in cooperative mode nothing is
        // released. changeChapter passes the previous chapter id here before the next chapter is
        // locked.
        ReportEditFormInput formInput = getEditFormInput();
        if (formInput == null) {
            return;
        }
        if (!formInput.isEnabledCooperate()) {
            LockChapterHelper.releaseChapter("fidm_webreport_edit", getPageCache(), chapterId);
        }
    }

    /**
     * 释放章节锁
     */
    protected void releaseChapter() {
        // Releases whichever chapter id is stored under curlockedchapter in the page cache, which
        // is the same cache handed to LockChapterHelper. An empty value means there is no lock to
        // release.
        ReportEditFormInput formInput = getEditFormInput();
        if (formInput == null) {
            return;
        }
        if (!formInput.isEnabledCooperate()) {
            String curLockedChapter = this.getPageCache().get("curlockedchapter");
            if (StringUtils.isNotEmpty(curLockedChapter)) {
                LockChapterHelper.releaseChapter("fidm_webreport_edit", getPageCache(), curLockedChapter);
            }
        }
    }

    /**
     * 释放websocket
     */
    protected void releaseWebSocket() {
        // Unregisters the stored client, if any, and always removes the cache key, so a later
        // getWebSocketClientId returns null.
        String clientId = getWebSocketClientId();
        if (!kd.bos.util.StringUtils.isEmpty(clientId)) {
            WordWebSocketService.unRegister(clientId);
        }
        this.getPageCache().remove(KEY_WORD_SOCKETCLIENT_ID);
    }

    /**
     * The previous client is unregistered before the new id is stored, so through this method at
     * most one client id per page stays registered.
     */
    protected void setWebsocketUser(String clientId) {
        releaseWebSocket();
        this.getPageCache().put(KEY_WORD_SOCKETCLIENT_ID, clientId);
    }

    /**
     * 获取当前websocket
     *
     * @return
     */
    protected String getWebSocketClientId() {
        String clientId = this.getPageCache().get(KEY_WORD_SOCKETCLIENT_ID);
        return clientId;
    }

    /**
     * For refresh and exit, the operation is stored first. With a valid chapter selected, the
     * subclass hook isDocChanged is expected to answer through isDocChangedResult. With none
     * selected, isDocChangedResult(false) runs straight away; for example, Exit with chapter id 0
     * ends in CALLBACKID_CHAPTER_CLOSE with Yes and the view closes.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BTN_REFRESH:
                this.getPageCache().put(KEY_OPERATION, BTN_REFRESH);
                if (LongUtil.isvalidLong(getSelectChapterId())) {
                    isDocChanged();
                } else {
                    isDocChangedResult(false);
                }
                break;
            case BTN_EXIT:
                this.getPageCache().put(KEY_OPERATION, BTN_EXIT);
                if (LongUtil.isvalidLong(getSelectChapterId())) {
                    isDocChanged();
                } else {
                    isDocChangedResult(false);
                }
                break;
            case BTN_SAVE:
                // checkPerm runs before the chapter-level check. Save, draft and finalize go on
                // only when the selected chapter's permission is neither none nor read.
                checkPerm(itemKey);
                if (checkPermClass()) {
                    saveDoc();
                }
                break;
            case BTN_FINALIZE:
            case BTN_DRAFT:
                checkPerm(itemKey);
                if (checkPermClass()) {
                    setCurrReportChapterStatus(itemKey);
                }
                break;
            case BTN_DOWNLOADWORD:
            case BTN_DOWNLOADPDF:
                checkPerm(itemKey);
                downloadChapter(itemKey);
                break;
            case BTN_DOWNLOADREPORT_WORD:
            case BTN_DOWNLOADREPORT_PDF:
                // Both whole-report downloads, Word and PDF alike, are checked under the
                // BTN_DOWNLOADWORD permission key.
                checkPerm(BTN_DOWNLOADWORD);
                downloadReport(itemKey);
                break;
            case BTN_CHAPTER_INFO:
            case "btn_chapter_info_ex":
                checkPerm(itemKey);
                modifyReportChapterInfo();
                break;
            case BTN_RESET:
                // Full reset and error reset are both checked under the BTN_RESET permission key.
                checkPerm(BTN_RESET);
                resetChapter();
                break;
            case BTN_ERRORRESET:
                checkPerm(BTN_RESET);
                resetErrorChapter();
                break;
            case BTN_VALIDATIONSHOW:
                checkPerm(BTN_VALIDATIONSHOW);
                validationShow();
                break;
        }
    }

    /**
     * Same check with the tip shown to the user.
     */
    protected boolean checkPermClass() {
        return checkPermClass(true);
    }

    /**
     * Returns true when no input is cached or no valid chapter is selected. It returns false only
     * when the selected chapter's permission in the map is none or read. checkReportBeforeLocked
     * passes false to run the check silently.
     */
    protected boolean checkPermClass(boolean isShowTip) {
        ReportEditFormInput input = getEditFormInput();
        if (input == null) {
            return true;
        }
        Long chapterId = getSelectChapterId();
        if (LongUtil.isvalidLong(chapterId)) {
            String perm = input.getChapterPermMap().get(chapterId);
            if (PermClassBaseHelper.isNoPerm(perm) || PermClassBaseHelper.isReadPerm(perm)) {
                if (isShowTip) {
                    this.getView().showTipNotification(ResManager.loadKDString("您没有该章节的读写权限。", "AbstractReportPlugin_3", "epm-far-formplugin"));
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Also called directly from isDocChangedResult with a built Yes event, so each branch here
     * must work without a real dialog behind it.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        switch (key) {
            case CALLBACKID_REPORT_REFRESH:
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    // A refresh reloads the current chapter through changeChapter, which rebuilds
                    // the input and takes the lock again.
                    changeChapter(getSelectChapterId());
                    this.getView().showSuccessNotification(ResManager.loadKDString("刷新成功。", "AbstractReportPlugin_6", "epm-far-formplugin"));
                }
                break;
            case CALLBACKID_CHAPTER_REFRESH:
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    changeChapter(getSelectChapterId());
                }
                break;
            case CALLBACKID_CHAPTER_CLOSE:
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    this.getView().close();
                }
                break;
            case REPORT_RESET_CLOSEDCALLBACK:
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    // Both reset ids record their button through resetDataOper(String), so the
                    // subclass reset can ask isResetDataALL which kind was chosen.
                    resetDataOper(BTN_RESET);
                }
                break;
            case REPORT_ERRORRESET_CLOSEDCALLBACK:
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    resetDataOper(BTN_ERRORRESET);
                }
                break;
            case FIDM_MSG_CLOSE:
                this.getView().close();
                break;
            case REPORT_VALIDATION_RESET_CLOSEDCALLBACK:
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    resetValidationDataOper();
                }
                break;
        }
    }

    /**
     * 关闭后，回调动作，主要是子页面关闭后回调参数
     *
     * @param evt
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Handles child pages and task windows when they close. Chapter base info returning
        // non-null data redraws the tree. For the two task results, a null result returns at once;
        // otherwise a failure shows the message and a success calls the matching hook.
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        switch (actionId) {
            case REPORTCHAPTER_BASEINFO_CLOSED:
                if (Objects.nonNull(returnData)) {
                    chapterTreeReturn();
                    //需要刷新章节数据
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractReportPlugin_4", "epm-far-formplugin"));
                }
                break;
            case "task_modulereset_close_back":
                ModuleResetTaskResult moduleResetTaskResult = DisclosureTaskHepler.getModuleResetCallBackData(returnData);
                if (moduleResetTaskResult == null) {
                    return;
                }
                if (!moduleResetTaskResult.getSuccess()) {
                    this.getView().showTipNotification(moduleResetTaskResult.getMessage());
                } else {
                    resetDataResultSuccess(moduleResetTaskResult);
                }
                break;
            case "task_validationreset_close_back":
                ValidationResetTaskResult validationResetTaskResult = DisclosureTaskHepler
                    .getValidationResetCallBackData(returnData);
                if (validationResetTaskResult == null) {
                    return;
                }
                if (!validationResetTaskResult.getSuccess()) {
                    this.getView().showTipNotification(validationResetTaskResult.getMessage());
                } else {
                    resetValidationResultSuccess(validationResetTaskResult);
                }
                break;
        }
    }


    /**
     * 自定义控件回调数据
     */
    @Override
    public void customEvent(CustomEventArgs evt) {
        String eventName = evt.getEventName();
        String eventArgs = evt.getEventArgs();
        try{
            // valueOf throws for names that are not CallBackType constants. That exception is
            // caught, so only known callback types are cached, under "KEY_" plus the name.
            DisclosureConstants.CallBackType callBackType = DisclosureConstants.CallBackType.valueOf(eventName);
            this.putCallBackType(callBackType, eventArgs);
        }catch (Exception ex){
            //非回调类型的事件名不暂存
        }
        // Dispatch compares the event name with each constant's text. A known type without a
        // branch here is cached but otherwise ignored.
        if (eventName.equals(DisclosureConstants.CallBackType.EVENT_SAVE.toString())) {
            evSave(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_DOCUMENT_CHANGED.toString())) {
            evDocumentChanged(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_FOCUS_BOOKMARK.toString())) {
            evFocusBookMark(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_MODULEDATARESET.toString())) {
            evModuleDataReset(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_AI_USER_COMMAND.toString())) {
            evAIUserCommand(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_UPLOAD_IMAGE.toString())) {
            evUploadImage(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_EXIT.toString())) {
            evExit(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_REPORT_CHAPTER_SWITCH.toString())) {
            evReportChapterSwitch(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_WORD_SOCKET_MSG.toString())) {
            evWordSocketMsg(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_AI_USER_AGREEMENT.toString())) {
            evAIUserAgreement(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_VALIDATION_RESET.toString())) {
            evValidationReset(eventArgs);
        }
    }


    /**
     * Empty hook for subclasses. The event arguments have already been cached by putCallBackType
     * before any such hook runs.
     */
    protected void evSave(String eventArgs) {
        //需要子类实现
    }

    protected void evDocumentChanged(String eventArgs) {
        //需要子类实现
    }

    protected void evFocusBookMark(String eventArgs) {
        //需要子类实现
    }

    protected void evModuleDataReset(String eventArgs) {
        //需要子类实现
    }

    /**
     * For type "1", content holds a component id. It is replaced by that component's generated
     * "data" from the selected chapter, and the arguments are re-serialized. If the component is
     * found but has no data, the KDBizException is thrown outside the try, so it is not turned
     * into a front-end error. Any other type is passed on unchanged.
     */
    protected void evAIUserCommand(String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        String primaryKey = "";
        if (jsonObject != null) {
            String type = jsonObject.getString("type");
            primaryKey = jsonObject.getString("primaryKey");
            if ("1".equals(type)) {
                //根据组件id获取生成结果的内容
                JSONObject item = WebServiceHelper.getModuleByReport(this.getReportId(), this.getSelectChapterId(), LongUtil.toLong(jsonObject.getString("content")));
                if (item != null) {
                    Object itemDataResult = item.get("data");
                    if (itemDataResult == null) {
                        throw new KDBizException(ResManager.loadKDString("组件结果数据查找失败，可能为旧版本不支持，请检查。", "AbstractDesignPlugin_21", "epm-far-formplugin"));
                    }
                    jsonObject.put("content", item.get("data"));
                }
                eventArgs = jsonObject.toJSONString();
            }
        }
        // GPT failures are answered to the front end under primaryKey. A business exception keeps
        // its own message; any other exception is logged and replaced by a generic message.
        try {
            Object result = DiscloseGPTService.invokeGpt(eventArgs);
            this.SendToVue(result);
        } catch (KDBizException bizException) {
            this.SendToVue(DisclosureVueHelper.getErrorResult(DisclosureConstants.PropsDataType.DATA_AI_USER_COMMAND,
                bizException.getMessage(), primaryKey));
        } catch (Exception ex) {
            String tips = ResManager.loadKDString("执行GPT功能异常，请检查。", "AbstractDesignPlugin_22", "epm-far-formplugin");
            this.logger.error(tips, ex);
            this.SendToVue(DisclosureVueHelper.getErrorResult(DisclosureConstants.PropsDataType.DATA_AI_USER_COMMAND,
                tips, primaryKey));
        }
    }

    /**
     * Saves the base64 image as a .png with newly generated ids under fidm_webdesign. The reply
     * pairs the front-end image id with the returned url, keyed by primaryKey.
     */
    protected void evUploadImage(String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        String id = jsonObject.getString("id");
        String base64String = jsonObject.getString("base64");
        String url = DisclosureFileHelper.uploadGenealFile("fidm_webdesign", GlobalIdUtil.genGlobalLongId(),
            GlobalIdUtil.genGlobalLongId() + ".png", base64String, true);
        JSONObject data = new JSONObject(2);
        data.fluentPut("id", id);
        data.fluentPut("src", url);
        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_UPLOAD_IMAGE,
            data, jsonObject.getString("primaryKey"));
        this.SendToVue(result);
    }

    /**
     * Closes the view and then releases the lock recorded under curlockedchapter.
     */
    protected void evExit(String eventArgs) {
        this.getView().close();
        releaseChapter();
    }

    /**
     * A missing or invalid id collapses to 0L, so arguments such as {} or {"id":0} both lead to
     * changeChapter(0L).
     */
    protected void evReportChapterSwitch(String eventArgs) {
        //如果id为空，则为重新刷新报告
        Long chapterId = DisclosureJsonHelper.getValue(DisclosureJsonHelper.convert(eventArgs), "id", 0L);
        if (LongUtil.isvalidLong(chapterId)) {
            changeChapter(chapterId);
        } else {
            changeChapter(0L);
        }
    }

    /**
     * Ignored when the arguments don't parse or clientId is empty. The other fields are copied as
     * they are, and ayncFileUrl defaults to false when absent.
     */
    protected void evWordSocketMsg(String eventArgs) {
        JSONObject input = DisclosureJsonHelper.convert(eventArgs);
        if (input == null) {
            return;
        }
        String clientId = input.getString("clientId");
        String chapterId = input.getString("chapterId");
        if (kd.bos.util.StringUtils.isEmpty(clientId)) {
            return;
        }
        String type = input.getString("type");
        String content = input.getString("content");
        String url = input.getString("url");
        boolean ayncFileUrl = DisclosureJsonHelper.getValue(input, "ayncFileUrl", false);
        WordWebSocketCommand socketCommand = new WordWebSocketCommand();
        socketCommand.setClientId(clientId);
        socketCommand.setContent(content);
        socketCommand.setChapterId(chapterId);
        socketCommand.setType(type);
        socketCommand.setAyncFileUrl(ayncFileUrl);
        socketCommand.setUrl(url);
        WordWebSocketService.receiveMessage(socketCommand);
    }

    protected void evAIUserAgreement(String eventArgs) {
        DiscloseGPTService.openAgreement(this.getView());
    }

    /**
     * 重新合规性校验
     */
    protected void evValidationReset(String eventArgs) {
        Long selectChapterId = getSelectChapterId();
        if (Objects.isNull(getReportId()) || Objects.isNull(selectChapterId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“章节”。", "AbstractReportPlugin_7", "epm-far-formplugin"));
            return;
        }
        JSONObject input = DisclosureJsonHelper.convert(eventArgs);
        if(input == null){
            return;
        }
        JSONArray itemList = input.getJSONArray("itemList");
        if (itemList == null || itemList.size() == 0) {
            return;
        }
        this.getPageCache().put(KEY_VALIDATION_RESET, eventArgs);
        this.getView().showConfirm(ResManager.loadKDString("请确认是否对本章节中全部合规性校验数据进行重新计算操作？", "AbstractReportPlugin_26", "epm-far-formplugin")
            , MessageBoxOptions.YesNo, new ConfirmCallBackListener(REPORT_VALIDATION_RESET_CLOSEDCALLBACK, this));
    }

    /**
     * 封装vue页面回调数据对方法
     *
     * @param data
     */
    protected void SendToVue(Object data) {
        // Every payload to the front end goes through the single custom control; the cast assumes
        // the control with that key is a CustomControl.
        CustomControl custom = (CustomControl) this.getView().getControl(CTL_CUSTOMCONTROLAP);
        custom.setData(data);
    }

    /**
     * 暂存vue回调页面传值数据
     *
     * @param callBackType
     * @param value
     */
    protected void putCallBackType(DisclosureConstants.CallBackType callBackType, String value) {
        // The cache key is "KEY_" followed by the enum name; for example, EVENT_SAVE is stored
        // under KEY_EVENT_SAVE, and the latest value overwrites the earlier one.
        this.getPageCache().put("KEY_" + callBackType.toString(), value);
    }

    /**
     * 向前端返回章节树数据
     *
     * @return
     */
    protected boolean chapterTreeReturn() {
        // Sends the chapter list and the report together as a chapter-tree payload with an empty
        // primaryKey. An empty list sends a plain message instead. It returns true in both cases.
        // This uses the model-id overload of the chapter query, unlike dataInit, which passes the
        // cached permission map.
        String primaryKey = "";
        Long reportId = this.getReportId();
        Long dmModelId = this.getDmModelId();
        Object report = ReportChapterHelper.getReport(reportId);
        List chapters = ReportChapterHelper.getChapterInfoByReportAndPerm(dmModelId, reportId);

        JSONObject data = new JSONObject();
        data.put("chapter", chapters);
        data.put("report", report);
        if (chapters.size() == 0) {
            JSONObject msgData = DisclosureDesignHelper.dataInfo(ResManager.loadKDString("报告无章节数据，可能无权限，请重新刷新或退出重进。", "AbstractDesignPlugin_26", "epm-far-formplugin"));
            this.SendToVue(msgData);
            return true;
        }
        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_CHAPTER_TREE, data, primaryKey);
        this.SendToVue(result);
        return true;
    }

    /**
     * Save is enabled only when checkReportBeforeLocked passes, the chapter is not confirmed
     * (ischeck), and, outside cooperative mode, the lock is obtained. The lock is tried only after
     * the earlier checks pass. Missing chapter, input or chapter info gives false. Example: report
     * UNCOMMIT with isedit "0", ischeck false, lock fails: the tips are shown and false is
     * returned.
     */
    private boolean setRefreshSaveControl(DynamicObject newChapter) {
        if (newChapter == null) {
            return false;
        }
        ReportEditFormInput formInput = getEditFormInput();
        if (formInput == null) {
            return false;
        }
        Long chapterId = newChapter.getLong("id");
        //章节信息
        Map<String, Object> chapter = ReportChapterHelper.getChapterInfo(getReportId(), chapterId);
        if (chapter == null) {
            return false;
        }
        boolean isSaveBtnEnable = true;
        //判断报告是否可编辑
        if (!checkReportBeforeLocked()) {
            isSaveBtnEnable = false;
        }
        //章节是否确认
        boolean ischeck = (Boolean) chapter.get("ischeck");
        if (ischeck) {
            isSaveBtnEnable = false;
        }
        //是否可编辑
        if (isSaveBtnEnable) {
            //校验当前章节是否可编辑以及锁章节
            String selectChapterIdStr = String.valueOf(chapterId);
            List<String> tips = new ArrayList<>(2);
            if (!formInput.isEnabledCooperate()) {
                int status = LockChapterHelper.lockChapter("fidm_webreport_edit", getPageCache(),
                    selectChapterIdStr, tips);
                // 2：加锁失败
                if (status == LockChapterHelper.LOCK_FAILED) {
                    tips.forEach(m -> this.getView().showTipNotification(m));
                    isSaveBtnEnable = false;
                }
            }
        }
        return isSaveBtnEnable;
    }

    /**
     * 更新章节切换实时参数
     *
     * @param newChapter
     */
    private void setRefreshControl(DynamicObject newChapter) {
        // Works out the toolbar state for the chapter now shown. With no chapter record: report
        // downloads are shown, chapter downloads hidden, save and chapter info disabled, and
        // because isReadOnlly stays true, draft, finalize, the resets and validation are disabled
        // too. With a chapter in a single-chapter report: report downloads are shown instead of
        // chapter downloads.
        ReportEditFormInput input = getEditFormInput();
        boolean isChapter = newChapter != null;
        boolean isReadOnlly = true;
        boolean isSaveBtnEnable = true;
        boolean chapterInfoEnable = true;
        boolean isValidationShow = false;
        boolean isReportDownloadVisible = false;
        boolean isChapterDownloadVisible = true;
        if (isChapter) {
            isReportDownloadVisible = false;
            isChapterDownloadVisible = true;
            isSaveBtnEnable = setRefreshSaveControl(newChapter);
            isValidationShow = true;
            if (input != null && input.isSingleReportChapter()) {
                isReportDownloadVisible = true;
                isChapterDownloadVisible = false;
            }
        } else {
            isReportDownloadVisible = true;
            isChapterDownloadVisible = false;
            isSaveBtnEnable = false;
            chapterInfoEnable = false;
            isValidationShow = false;
        }
        // No permission shows a message whose callback closes the view. Read permission makes the
        // page read-only, any other value makes it writable, and read-only also switches save off.
        if (isChapter && input != null) {
            Map<Long, String> chapterPermMap = input.getChapterPermMap();
            String perm = chapterPermMap.get(newChapter.getLong("id"));
            if (PermClassBaseHelper.isNoPerm(perm)) {
                String msg = ResManager.loadKDString("报告无权限或已删除。", "AbstractChapterPlugin_15", "epm-far-formplugin");
                this.getView().showMessage(msg, MessageTypes.Default,
                        new ConfirmCallBackListener(FIDM_MSG_CLOSE));
                isReadOnlly = true;
            } else if (DataTypeEnum.READ.getIndex().equalsIgnoreCase(perm)) {
                isReadOnlly = true;
            } else {
                isReadOnlly = false;
            }
            if (isSaveBtnEnable && isReadOnlly) {
                isSaveBtnEnable = false;
            }
            //如果是只读报告
            if (!input.isEdit()) {
                chapterInfoEnable = false;
                isReadOnlly = true;
                isSaveBtnEnable = false;
                isValidationShow = false;
            }
        }
        //如果不是web页面，不显示
        if (getWordView() != OpenWordEnum.WEB) {
            isValidationShow = false;
        }
        this.getView().setVisible(isChapterDownloadVisible, "btn_download");
        this.getView().setVisible(isReportDownloadVisible, "btn_downloadreport");
        this.getView().setEnable(chapterInfoEnable, BTN_CHAPTER_INFO);
        // These five buttons are enabled or disabled together, following the read-only flag only.
        this.getView().setEnable(!isReadOnlly, BTN_DRAFT, BTN_FINALIZE, BTN_RESET, BTN_ERRORRESET, BTN_VALIDATIONSHOW);
        this.getView().setEnable(isSaveBtnEnable, BTN_SAVE);
        // Single-chapter reports hide draft, finalize and chapter info, whatever was enabled
        // above.
        if (input != null && input.isSingleReportChapter()) {
            this.getView().setVisible(false, BTN_DRAFT, BTN_FINALIZE, BTN_CHAPTER_INFO);
        } else {
            //多章节报告显示草稿、定稿和章节信息按钮
            this.getView().setVisible(true, BTN_DRAFT, BTN_FINALIZE, BTN_CHAPTER_INFO);
        }
        this.getView().setVisible(isValidationShow, BTN_VALIDATIONSHOW);
    }

    /**
     * 判断报告是否可编辑
     */
    protected Boolean checkReportBeforeLocked() {
        // True only when isedit is "0", the status is UNCOMMIT or BACKED, and the silent chapter
        // permission check passes. A null report id gives false.
        Long reportId = getReportId();
        if (Objects.isNull(reportId)) {
            return Boolean.FALSE;
        }
        DynamicObject report = DisclosureReportHelper.getReport(reportId);
        String status = report.getString("status");
        String isedit = report.getString("isedit");

        if (!"0".equals(isedit)) {
            return Boolean.FALSE;
        }
        //待提交（未提交）
        if (!MyReportStatusEnum.UNCOMMIT.getValue().equals(status) && !MyReportStatusEnum.BACKED.getValue().equals(status)) {
            return Boolean.FALSE;
        }
        // 章节权限
        if (!checkPermClass(false)) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 保存文档
     *
     * @return
     */
    protected boolean saveDoc() {
        // Default does nothing and returns false; itemClick ignores the returned value.
        return false;
    }

    /**
     * 下载章节
     *
     * @param opKey
     */
    private void downloadChapter(String opKey) {
        if (!checkSelectReportChapter()) {
            return;
        }
        // The format is "pdf" only for the PDF button key, compared without regard to case; any
        // other key gives "docx".
        DisclosureReportFileHelper.downloadChapter(this.getView(), getReportId(), getSelectChapterId(), opKey.equalsIgnoreCase(BTN_DOWNLOADPDF) ? "pdf" : "docx");
    }

    private void downloadReport(String opKey) {
        if (!checkSelectReportChapter()) {
            return;
        }
        DisclosureReportFileHelper.downloadReport(this.getView(), getReportId(), opKey.equalsIgnoreCase(BTN_DOWNLOADREPORT_PDF) ? "pdf" : "docx");
    }

    private void modifyReportChapterInfo() {
        ReportChapterHelper.openReportChapterEditView(this.getView(), this, this.getReportId(), this.getSelectChapterId());
    }

    /**
     * 重置章节，单个章节重置
     */
    private void resetChapter() {
        // Only asks for confirmation; the work happens in resetDataOper after Yes. When a
        // websocket client is registered, the message warns that collaborative mode will be left.
        Long selectChapterId = getSelectChapterId();
        if (Objects.isNull(this.getReportId()) || Objects.isNull(selectChapterId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“章节”。", "AbstractReportPlugin_7", "epm-far-formplugin"));
            return;
        }
        String confirmMsg = ResManager.loadKDString("请确认是否对本章节中全部组件数据进行重新计算操作？", "AbstractReportPlugin_8", "epm-far-formplugin");
        String clientId = getWebSocketClientId();
        if (kd.bos.util.StringUtils.isNotEmpty(clientId)) {
            confirmMsg = ResManager.loadKDString("数据更新操作暂不支持协同模式，如果继续进行本操作，页面会退出协同模式，切换为正常编辑模式，请确认是否继续对本章节中全部组件数据进行重新计算操作？", "AbstractReportPlugin_27", "epm-far-formplugin");
        }
        this.getView().showConfirm(confirmMsg
            , MessageBoxOptions.YesNo, new ConfirmCallBackListener(REPORT_RESET_CLOSEDCALLBACK, this));
    }

    /**
     * 重置失败组件
     */
    private void resetErrorChapter() {
        // Same flow as resetChapter, but it targets only the components whose calculation failed,
        // through REPORT_ERRORRESET_CLOSEDCALLBACK.
        Long selectChapterId = getSelectChapterId();
        if (Objects.isNull(this.getReportId()) || Objects.isNull(selectChapterId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“章节”。", "AbstractReportPlugin_7", "epm-far-formplugin"));
            return;
        }
        String confirmMsg = ResManager.loadKDString("请确认是否对本章节中计算失败的组件数据进行计算操作？", "AbstractReportPlugin_24", "epm-far-formplugin");
        String clientId = getWebSocketClientId();
        if (kd.bos.util.StringUtils.isNotEmpty(clientId)) {
            confirmMsg = ResManager.loadKDString("数据更新操作暂不支持协同模式，如果继续进行本操作，页面会退出协同模式，切换为普通编辑模式，请确认是否继续对本章节中计算失败的组件数据进行计算操作？", "AbstractReportPlugin_28", "epm-far-formplugin");
        }
        this.getView().showConfirm(confirmMsg
            , MessageBoxOptions.YesNo, new ConfirmCallBackListener(REPORT_ERRORRESET_CLOSEDCALLBACK, this));
    }

    /**
     * Sends an empty data object of type DATA_VALIDATION_SHOW with an empty primaryKey.
     */
    protected void validationShow() {
        JSONObject data = new JSONObject();
        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_VALIDATION_SHOW, data, "");
        this.SendToVue(result);
    }

    /**
     * 设置定稿和草稿
     *
     * @param itemKey
     */
    private boolean setCurrReportChapterStatus(String itemKey) {
        // After the draft or finalize call, the chapter is reloaded and the buttons and tree are
        // rebuilt whether or not the helper succeeded. The method returns true whenever the
        // selection check passes.
        if (!checkSelectReportChapter()) {
            return false;
        }
        Long reportId = getReportId();
        Long chapterId = getSelectChapterId();
        ResultInfo resultInfo = ResultInfo.success();
        String successMsg = "";
        if (BTN_DRAFT.equalsIgnoreCase(itemKey)) {
            resultInfo = ReportChapterHelper.setDraft(reportId, chapterId);
            successMsg = ResManager.loadKDString("改为草稿。", "AbstractReportPlugin_10", "epm-far-formplugin");
        } else {
            resultInfo = ReportChapterHelper.setFinalize(reportId, chapterId);
            successMsg = ResManager.loadKDString("定稿成功。", "AbstractReportPlugin_9", "epm-far-formplugin");
        }
        if (resultInfo.isSuccess()) {
            this.getView().showSuccessNotification(successMsg);
        } else {
            this.getView().showTipNotification(resultInfo.getMessage());
        }
        DynamicObject newChapter = DisclosureChapterHelper.getChapter(chapterId);
        setRefreshControl(newChapter);
        chapterTreeReturn();
        return true;
    }

    /**
     * 第一加载章节树和章节数据
     */
    private void dataInit() {
        // Opens the first chapter of the permitted list. With no cached input, an empty permission
        // map is used. With no chapters, a message is sent and no chapter is selected.
        ReportEditFormInput formInput = getEditFormInput();
        Map<Long, String> chapterPermMap = formInput == null ? new LinkedHashMap<>(10) : formInput.getChapterPermMap();
        Long reportId = getReportId();
        List<Map<String, Object>> chapters = ReportChapterHelper.getChapterInfoByReportAndPerm(reportId, chapterPermMap);
        if (chapters.size() == 0) {
            JSONObject data = DisclosureDesignHelper.dataInfo(ResManager.loadKDString("报告无章节数据，可能无权限，请重新刷新或退出重进。", "AbstractDesignPlugin_26", "epm-far-formplugin"));
            this.SendToVue(data);
            return;
        }
        Long chapterId = LongUtil.toLong(chapters.get(0).get("id"));
        changeChapter(chapterId);
    }

    /**
     * Subclass hook that loads chapter content; changeChapter calls it last, after the selection
     * and buttons are updated.
     */
    protected void dataInit(Long chapterId) {
        //子类实现
    }

    /**
     * 章节切换动作
     *
     * @param newChapterId 新的章节id
     */
    protected void changeChapter(Long newChapterId) {
        // The order matters. The input is rebuilt so permissions are fresh, the old chapter's lock
        // is released before setRefreshControl tries to lock the new one, and the new id is stored
        // before the subclass load. Switching to the same chapter releases its lock and takes it
        // again.
        initEditFormInput();
        Long oldChapterId = getSelectChapterId();
        DynamicObject newChapter = DisclosureChapterHelper.getChapter(newChapterId, false);
        releaseChapter(oldChapterId == null ? "" : oldChapterId.toString());
        //记录当前章节
        setSelectChapterId(newChapterId);

        //更新刷新的参数
        setRefreshControl(newChapter);

        dataInit(newChapterId);
    }

    /**
     * 设置选择的章节缓存
     *
     * @param chapterId
     */
    protected void setSelectChapterId(Long chapterId) {
        // A null id is stored as "0", which later reads back as 0L.
        this.getPageCache().put(KEY_CHAPTER_VUE, chapterId == null ? "0" : chapterId.toString());
    }

    /**
     * 获取当前章节的id
     *
     * @return
     */
    protected Long getSelectChapterId() {
        // An empty entry gives 0L; callers test with LongUtil.isvalidLong to detect that no
        // chapter is selected.
        String chapterIdStr = this.getPageCache().get(KEY_CHAPTER_VUE);
        if (kd.bos.util.StringUtils.isEmpty(chapterIdStr)) {
            return 0L;
        }
        return LongUtil.toLong(chapterIdStr);
    }

    /**
     * 选择章节判断
     *
     * @return
     */
    protected boolean checkSelectReportChapter() {
        Long chapterId = getSelectChapterId();
        if (Objects.isNull(chapterId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“章节”。",
                "AbstractReportPlugin_7", "epm-far-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 检查当前报告是否可编辑
     */
    private void checkReportStatus() {
        // Only informs the user; the buttons are disabled later by setRefreshControl. The status
        // enum found for the stored value fills the %s in the message.
        Long reportId = this.getReportId();
        if (Objects.isNull(reportId)) {
            return;
        }
        DynamicObject report = QueryServiceHelper.queryOne("fidm_report", "id,status,isedit", new QFilter("id", "=", reportId).toArray());
        if (report != null) {
            String status = report.getString("status");
            if (!MyReportStatusEnum.UNCOMMIT.getValue().equals(status) && !MyReportStatusEnum.BACKED.getValue().equals(status)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("当前报告已经%s，无法进行编辑仅以查看功能打开。", "AbstractReportPlugin_15", "epm-far-formplugin"), MyReportStatusEnum.getStatusEnumByValue(status)));
            }
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        // The lock and the websocket client are released before the superclass release runs.
        releaseChapter();
        releaseWebSocket();
        super.pageRelease(e);
    }

    /**
     * 子类需要实现
     *
     */
    protected void isDocChanged() {
    }

    /**
     * 当前文档是否已经被修改
     *
     * @param isChanged
     */
    protected void isDocChangedResult(boolean isChanged) {
        // With changes, an OK/Cancel confirm is shown under the matching callback id. Without
        // changes, a built Yes event is passed straight to confirmCallBack. Example: refresh with
        // no changes reloads the chapter and shows "refresh succeeded". A null or unknown stored
        // operation does nothing.
        String opertion = this.getPageCache().get(KEY_OPERATION);

        String msg = ResManager.loadKDString("数据已修改，本操作会丢失修改的内容，是否确认继续？", "AbstractDesignPlugin_18", "epm-far-formplugin");

        if (BTN_REFRESH.equals(opertion)) {
            if (isChanged) {
                this.getView().showConfirm(msg,
                    MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(CALLBACKID_REPORT_REFRESH, this));
            } else { //未修改时直接执行确认回调
                MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, CALLBACKID_REPORT_REFRESH, MessageBoxResult.Yes.getValue());
                this.confirmCallBack(event);
            }
        } else if (BTN_EXIT.equals(opertion)) {
            if (isChanged) {
                this.getView().showConfirm(msg,
                    MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(CALLBACKID_CHAPTER_CLOSE, this));
            } else { //未修改时直接执行确认回调
                MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, CALLBACKID_CHAPTER_CLOSE, MessageBoxResult.Yes.getValue());
                this.confirmCallBack(event);
            }
        } else if (BTN_CLICK_CHAPTER.equals(opertion)) {
            if (isChanged) {
                this.getView().showConfirm(msg,
                    MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(CALLBACKID_CHAPTER_REFRESH, this));
            } else { //未修改时直接执行确认回调
                MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, CALLBACKID_CHAPTER_REFRESH, MessageBoxResult.Yes.getValue());
                this.confirmCallBack(event);
            }
        }
    }

    /**
     * Stores the button name before calling the hook, so isResetDataALL reflects this request.
     */
    protected void resetDataOper(String btnName) {
        this.getPageCache().put(KEY_RESET_TYPE, btnName);
        resetDataOper();
    }

    /**
     * 公共headtool点击按钮重置数据动作
     */
    protected void resetDataOper() {
        //子类实现
    }

    /**
     * 重置成功后回调方法
     */
    protected void resetDataResultSuccess(ModuleResetTaskResult taskResult) {
        //子类实现
    }

    /**
     * Sends only the validation check results back to the front end; a null result or inner result
     * sends nothing.
     */
    protected void resetValidationResultSuccess(ValidationResetTaskResult taskResult) {
        if (taskResult != null && taskResult.getResult() != null) {
            List<ValidationCheckResult> validationCheckResults = taskResult.getResult().getValidationCheckResults();
            JSONObject data = new JSONObject();
            data.put("validationCheckResults", validationCheckResults);
            Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_VALIDATION_RESERT_RESULT, data, "");
            this.SendToVue(result);
        }
    }

    /**
     * Only BTN_ERRORRESET, compared without regard to case, gives false; a missing entry or
     * BTN_RESET gives true.
     */
    protected boolean isResetDataALL() {
        String type = this.getPageCache().get(KEY_RESET_TYPE);
        if (BTN_ERRORRESET.equalsIgnoreCase(type)) {
            return false;
        }
        //默认所有
        return true;
    }

    /**
     * Reads the arguments cached by evValidationReset, keeps the items returned by getValidItems,
     * and dispatches a task for the current model, report and chapter. Results of this task type
     * are handled in the task_validationreset_close_back branch of closedCallBack.
     */
    protected void resetValidationDataOper() {
        String eventArgs = this.getPageCache().get(KEY_VALIDATION_RESET);
        if(StringUtils.isEmpty(eventArgs)){
            return;
        }
        Long dmModelId = getDmModelId();
        Long reportId = getReportId();
        Long chapterId = getSelectChapterId();
        if (Objects.isNull(reportId) || Objects.isNull(chapterId)) {
            return;
        }
        JSONObject input = DisclosureJsonHelper.convert(eventArgs);
        if(input == null){
            return;
        }
        JSONArray itemList = input.getJSONArray("itemList");
        List<JSONObject> valiadItems = ReportValidationResetService.getValidItems(itemList);
        ValidationResetInput validationResetInput = new ValidationResetInput();
        validationResetInput.setDmModelId(dmModelId);
        validationResetInput.setReportId(reportId);
        validationResetInput.setChapterId(chapterId);
        validationResetInput.setModuleList(valiadItems);
        ValidationResetTaskInput taskInput = new ValidationResetTaskInput();
        taskInput.setInput(validationResetInput);
        DisclosureTaskHepler.validationResetDispatch(this, this.getView(), taskInput);
    }

    /**
     * EB models show the epm fields and hide the bcm ones, EMR models are handed to their own
     * adapter, and all other types show the bcm fields. After the branch, setF7Value runs once
     * more for every type, EMR included.
     */
    protected void initParamsF7(Long modelId, Long reportId, IFormView view) {
        if (Objects.isNull(modelId)) {
            return;
        }
        ModelInfo dmmodel = new ModelStrategyEx(modelId).getModel().getModelInfo();
        String modelType = dmmodel.getModelType();
        if (DisModelTypeEnum.EB.getType().equals(modelType)) {
            setF7Visable(false,view);
            setF7Value(modelType,reportId,view);
        } else if (DisModelTypeEnum.EMR.getType().equals(modelType)) {
            EMRReportEditorAdapterHelper.initParamsF7(this, reportId);
        } else {
            setF7Visable(true,view);
            setF7Value(modelType,reportId,view);
        }
        //根据模型设置实体
        setF7Value(modelType,reportId,view);
    }
    /**
     * The two field groups always get opposite visibility: true shows bcmentity, bcmfy and
     * bcmperiod and hides epmentity, budgetperiod and epmver.
     */
    protected void setF7Visable(boolean visable,IFormView view){
        view.setVisible(visable, "bcmentity", "bcmfy", "bcmperiod");
        view.setVisible(!visable, "epmentity", "budgetperiod", "epmver");
    }
    /**
     * 设置各参数值
     * @param type
     * @param reportId
     * @param view 根据模型设置实体
     */
    protected void setF7Value(String type,Long reportId,IFormView view){
        // EB copies epmentity, budgetperiod, and version into epmver; any other type copies
        // bcmentity, year into bcmfy, and period into bcmperiod. The report name is cached under
        // Report_Name. When no row matches, nothing is set.
        String selectFileds = "name,bcmentity,epmentity,year,budgetperiod,period,version";
        DynamicObject report = QueryServiceHelper.queryOne("fidm_report", selectFileds
                , new QFilter("id", "=", reportId).toArray());
        if(report == null){
            return;
        }
        if(DisModelTypeEnum.EB.getType().equals(type)){
            view.getModel().setValue("epmentity", report.get("epmentity"));
            view.getModel().setValue("budgetperiod", report.get("budgetperiod"));
            view.getModel().setValue("epmver", report.get("version"));
        } else {
            view.getModel().setValue("bcmentity", report.get("bcmentity"));
            view.getModel().setValue("bcmfy", report.get("year"));
            view.getModel().setValue("bcmperiod", report.get("period"));
        }
        view.getPageCache().put("Report_Name", report.getString("name"));
    }
}
