/*
 * Base form plugin for the disclosure report template designer, where a web front end edits the
 * chapters of a report template. The front end raises custom events; customEvent caches each
 * event's JSON arguments in the page cache under its callback type and then dispatches to a
 * matching ev* handler. Handlers and the later F7, confirm and close callbacks read those cached
 * arguments back, mostly for the "primaryKey" that addresses the reply sent through SendToVue.
 * Shared state lives only in the page cache: the design form input with template and chapter
 * permissions, the selected chapter id, dimension maps for member F7s, the pending refresh or exit
 * operation and the websocket client id. afterCreateNewData must run initModel,
 * initDesignFormInput and dataInit in that order, and pageRelease unlocks the chapter before it
 * clears the cache.
 */
package kd.epm.far.formplugin.disclosure.base;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.spi.inet.InetConsumerService;
import kd.epm.epbs.business.spi.inet.InetPluginProviderService;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.far.business.common.config.DMConfigServiceHelper;
import kd.epm.far.business.common.dataset.filter.DatasetFilterHelper;
import kd.epm.far.business.common.dataset.filter.dto.DatasetFilterItem;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.enums.ChapterCommitStatusEnum;
import kd.epm.far.business.common.enums.ConfigsettingEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.common.expression.calculate.ds.ExpressionDSHelper;
import kd.epm.far.business.common.expression.dto.DataSetBaseVo;
import kd.epm.far.business.common.expression.dto.calc.DatasetCalcInfo;
import kd.epm.far.business.common.f7.dto.MutilF7MemberResult;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.module.ModuleServiceHelper;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.common.util.ResultInfoEx;
import kd.epm.far.business.common.variable.VariableService;
import kd.epm.far.business.emr.adapter.EMRDatasetAdapterHelper;
import kd.epm.far.business.fidm.base.DisclosureConstants;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.base.DisclosureLogHelper;
import kd.epm.far.business.fidm.base.DisclosureVueHelper;
import kd.epm.far.business.fidm.chapter.DisclosureChapterHelper;
import kd.epm.far.business.fidm.chapter.LockChapterHelper;
import kd.epm.far.business.fidm.design.DisclosureDesignHelper;
import kd.epm.far.business.fidm.design.dto.DesignFormInput;
import kd.epm.far.business.fidm.design.preview.DisclosurePreviewSelectHelper;
import kd.epm.far.business.fidm.gpt.DiscloseGPTService;
import kd.epm.far.business.fidm.perm.PermClassBaseHelper;
import kd.epm.far.business.fidm.perm.PermClassTemplateHelper;
import kd.epm.far.business.fidm.report.dto.GenerateFormInput;
import kd.epm.far.business.fidm.report.dto.GenerateFormResult;
import kd.epm.far.business.fidm.task.DisclosureTaskHepler;
import kd.epm.far.business.fidm.task.dto.GenerateTaskInput;
import kd.epm.far.business.fidm.task.dto.GenerateTaskResult;
import kd.epm.far.business.fidm.webSocket.WordWebSocketService;
import kd.epm.far.business.fidm.webSocket.dto.WordWebSocketCommand;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.enums.Permission.DataTypeEnum;
import kd.epm.far.common.common.json.JacksonUtils;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.GlobalIdUtil;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;
import kd.epm.far.formplugin.common.dataset.DatasetListPlugin;
import kd.epm.far.formplugin.common.dynamic.MainPage;
import kd.epm.far.formplugin.common.helper.DmSingleF7ServiceHelper;
import kd.epm.far.formplugin.disclosure.base.common.ReportAdapterHelper;
import kd.epm.far.formplugin.disclosure.base.common.ReportCommonExHelper;

/**
 * 设计界面插件基类
 */
public class AbstractDesignPlugin extends AbstractBaseDMFormPlugin
        implements
            UploadListener,
            BeforeF7SelectListener,
            AfterF7SelectListener,
            MainPage, InetConsumerService, InetPluginProviderService {

    /**
     * Page-cache key for the JSON map built by initDimF7, keyed "dimensionId/number" with sets of
     * ids as values; evDimF7 builds it lazily, and beforeF7Select passes it to the single-member
     * F7 filter.
     */
    protected static final String KEY_TEMPLATEDIMMAP = "KEY_TEMPLATEDIMMAP";
    /**
     * Page-cache key for a map from lower-cased dimension number to dimension id. initDimF7 fills
     * it with every model dimension, and each evDimF7 overwrites it with only the dimensions named
     * in that event.
     */
    protected static final String KEY_DIMF7MAP = "KEY_DIMF7MAP";
    /**
     * Page-cache key holding the selected chapter id as a string; setSelectChapterId writes "0"
     * for null, and getSelectChapterId reads an empty entry as 0.
     */
    protected static final String KEY_CHAPTER_VUE = "KEY_CHAPTER_VUE";
    /**
     * Page-cache key recording whether a refresh or an exit is pending, so isDocChangedResult can
     * pick the right confirm callback once the document-changed check answers.
     */
    protected static final String KEY_OPERATION = "KEY_OPERATION";
    /**
     * Page-cache key for the fastjson-serialized DesignFormInput. It is absent until
     * initDesignFormInput passes the template permission check, and cleanPageCache removes it on
     * release.
     */
    protected static final String KEY_DESIGN_TEMPLATE_INNPUT = "KEY_DESIGN_TEMPLATE_INNPUT";

    /**
     * Page-cache key for the websocket client id registered for this page; releaseWebSocket
     * unregisters it and removes the entry.
     */
    protected static final String KEY_WORD_SOCKETCLIENT_ID = "KEY_WORD_SOCKETCLIENT_ID";

    protected static final String PARAM_TEMPLATEID = "templateId";
    protected static final String CTL_MODEL = "model";
    protected static final String CTL_TOOLBAR_AP = "toolbarap";
    protected static final String CTL_FLEXPANELAPQUERY = "flexpanelapquery";
    /**
     * Used twice: as the property name that beforeF7Select filters for the single-member dimension
     * F7, and as the close-callback action id that routes that F7's result to dimMemberReturn.
     */
    protected static final String CLOSEDCALLBACK_FILTER_VALUE = "singlememberf7";
    /**
     * Key of the basedata field that evDSF7 clicks to open the dataset list; beforeF7Select
     * narrows it and afterF7Select forwards the chosen dataset.
     */
    protected static final String DATASET_BASEDATA = "dataset_basedata";
    /**
     * Key of the basedata field for formula datasets, opened by evDatasetFormula and filtered to
     * the dataset id cached for EVENT_DATASET_FORMULA.
     */
    protected static final String DATASET_BASEDATA_FORMULA = "dataset_basedata_formula";
    public static final String F7AREA = "f7area";
    protected static final String BTN_REFRESH = "btn_refresh";
    protected static final String BTN_SAVE = "btn_save";
    protected static final String BTN_BASEINFO = "btn_baseinfo";
    protected static final String BTN_PREVIEW = "btn_preview";
    protected static final String BTN_EXIT = "btn_exit";
    protected static final String BTN_GENERATEREPORT = "btn_generatereport";
    protected static final String BTN_COMMIT_ITEM = "btn_commit_item";
    protected static final String BTN_SENDBACK_ITEM = "btn_sendback_item";
    protected static final String BTN_ENABLE_ITEM = "btn_enable_item";
    protected static final String BTN_DISABLE_ITEM = "btn_disable_item";

    protected static final String BTN_MODULE_SAVE = "btn_module_save";

    protected static final String FIDM_DESGIN_CHAPTERDELETE = "fidm_desgin_chapterdelete";
    protected static final String FIDM_DESGIN_CHAPTEREDIT = "fidm_desgin_chapteredit";
    protected static final String FIDM_MSG_CLOSE = "fidm_msg_close";
    protected static final String FIDM_DESGIN_CHAPTERSHARE = "fidm_desgin_chaptershare";
    /**
     * Operation marker that isDocChangedResult treats like BTN_REFRESH, answering with the
     * chapter-refresh confirm.
     */
    protected static final String BTN_CLICK_CHAPTER = "btn_click_chapte";
    protected static final String CLOSEDCALLBACK_ADD_VARIABLE = "dm_disc_variable_close";
    protected static final String CLOSEDCALLBACK_ADD_DATASET = "closedcallback_add_dataset";
    protected static final String CALLBACKID_DEL_CONFIRM = "callbackid_delVar_confirm";
    protected static final String CALLBACKID_DELDATASET_CONFIRM = "callbackid_delDataSet_confirm";
    protected static final String CALLBACKID_CHAPTER_REFRESH = "callbackid_chapter_refresh";
    protected static final String CALLBACKID_CHAPTER_CLOSE = "callbackid_chapter_close";

    protected static final String CALLBACKID_SELECT_MEMBERS_CLOSE = "callbackid_select_members_close";

    /**
     * Passed as the model argument to the FIDM dataset permission lookup in checkDataSetPerm.
     */
    protected static final String FIMDMODEL = "fidmmodel";
    /**
     * Form id of the chapter edit page and its close-callback action; chapterTreeReturn also takes
     * it as the marker that picks EVENT_CHAPTER_EDIT.
     */
    protected static final String ChapterEdit = "fidm_chapter_edit";

    /**
     * View type of the Word editor; its type value feeds moduleAddItem, the chapter add form and
     * the preview. It is protected, so a subclass can return another OpenWordEnum.
     */
    protected OpenWordEnum getWordView(){
        return OpenWordEnum.WEB;
    }


    @Override
    public void initialize() {
        // The view's app id is reset before the base class runs, and the same step is repeated in
        // registerListener and afterCreateNewData.
        DisclosureFormHelper.resetAppId(this.getView());
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        DisclosureFormHelper.resetAppId(this.getView());
        super.registerListener(e);
        // Toolbar clicks reach itemClick only through this registration.
        this.addItemClickListeners(CTL_TOOLBAR_AP);
        // Each dataset field is optional on a given form layout, hence the null check; both
        // listeners are needed so beforeF7Select can filter the list and afterF7Select can forward
        // the pick.
        if (this.getControl(DATASET_BASEDATA) != null) {
            BasedataEdit datasetBasedata = (BasedataEdit) this.getControl(DATASET_BASEDATA);
            datasetBasedata.addBeforeF7SelectListener(this);
            datasetBasedata.addAfterF7SelectListener(this);
        }
        if (this.getControl(DATASET_BASEDATA_FORMULA) != null) {
            BasedataEdit datasetBasedata = (BasedataEdit) this.getControl(DATASET_BASEDATA_FORMULA);
            datasetBasedata.addBeforeF7SelectListener(this);
            datasetBasedata.addAfterF7SelectListener(this);
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        DisclosureFormHelper.resetAppId(this.getView());
        super.afterCreateNewData(e);

        // Order matters: initDesignFormInput caches the permission input that dataInit reads, so
        // running dataInit first would build the chapter list against an empty permission map and
        // skip the button setup in setRefreshControl.
        initModel();
        initDesignFormInput();
        dataInit();

        // Adapter hook that runs after the designer has chosen and shown its first chapter.
        ReportAdapterHelper.afterCreateNewData(this, this.getDmModelId());

    }



    private void initModel() {
        // The model id comes from the same custom parameter that getDmModelId reads; the field is
        // shown read-only and the query panel is hidden.
        Long modelId = (Long) this.getFormCustomParam("KEY_MODEL_ID");
        this.setValue(CTL_MODEL, modelId);
        this.getView().setEnable(false, new String[]{CTL_MODEL});
        this.getView().setVisible(false, new String[]{CTL_FLEXPANELAPQUERY});
    }


    protected void initDesignFormInput() {
        // Template id is taken from the custom parameter "templateId" that opened the page.
        Long templateId = (Long) this.getFormCustomParam(PARAM_TEMPLATEID);

        //权限判断
        String perm = PermClassTemplateHelper.getTemplatePerm(templateId);
        // Without template permission the user gets a message whose FIDM_MSG_CLOSE callback closes
        // the form, and no input is cached; getDesignFormInput then returns null, the perm-class
        // checks return true and setRefreshControl does nothing.
        if (PermClassBaseHelper.isNoPerm(perm)) {
            String msg = ResManager.loadKDString("报告模板无权限或已删除。", "AbstractChapterPlugin_12",
                    "epm-far-formplugin", new Object[0]);
            this.getView().showMessage(msg,
                    MessageTypes.Default,
                    new ConfirmCallBackListener(FIDM_MSG_CLOSE));
            return;
        }

        // Cooperative editing is on only when the open mode is WEB and config FIDM06 is true; when
        // it is off, setRefreshControl locks each chapter it shows and the release methods unlock
        // it.
        boolean enabledCooperate = false;
        String openType = DMConfigServiceHelper.getAndCheckOpenWordEnum();
        if (OpenWordEnum.WEB.getType().equals(openType)) {
            enabledCooperate = DMConfigServiceHelper.getBoolByNumber(ConfigsettingEnum.FIDM06.getNumber());
        }
        // Permission string per chapter id, read later by checkPermClass, checkChapterPermClass,
        // setRefreshControl and the chapter-tree builders.
        Map<Long, String> chapterPermMap = PermClassTemplateHelper.getChapterPermMap(this.getDmModelId(), templateId);
        DesignFormInput formInput = new DesignFormInput();
        formInput.setDmModelId(this.getDmModelId());
        formInput.setTemplateId(templateId);
        formInput.setTemplatePerm(perm);
        formInput.setChapterPermMap(chapterPermMap);
        formInput.setEnabledCooperate(enabledCooperate);
        // Stored as JSON, so each getDesignFormInput call parses a new object; changes to a
        // returned object are not written back unless this method runs again.
        this.getPageCache().put(KEY_DESIGN_TEMPLATE_INNPUT, JSON.toJSONString(formInput));
    }

    /**
     * Returns null until initDesignFormInput has passed its permission check for this page.
     */
    protected DesignFormInput getDesignFormInput() {
        String data = this.getPageCache().get(KEY_DESIGN_TEMPLATE_INNPUT);
        if (data == null) {
            return null;
        }
        return JSON.parseObject(data, DesignFormInput.class);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Refresh, generate report and exit skip checkPerm; the other buttons call checkPerm with
        // their own item key before acting. Keys not listed here are ignored.
        switch (itemKey) {
            case BTN_REFRESH:
                //刷新
                refreshOper();
                break;
            case BTN_SAVE:
                //保存
                checkPerm(itemKey);
                saveOper();
                break;
            case BTN_BASEINFO: {
                //基本信息
                checkPerm(itemKey);
                modifyBaseInfoOper();
            }
            break;
            case BTN_PREVIEW:
                checkPerm(itemKey);
                previewOper();
                break;
            case BTN_GENERATEREPORT:
                //生成报告
                generalReportOper();
                break;
            case BTN_EXIT:
                //退出
                existOper();
                break;
            case BTN_COMMIT_ITEM: {
                //提交
                checkPerm(itemKey);
                // After a successful commit the chapter is reloaded so setRefreshControl sees its
                // new commit status (a committed chapter keeps save disabled), and
                // chapterTreeReturn(null) resends the tree under the EVENT_CHAPTER_DELETE primary
                // key.
                boolean succ = DisclosureChapterHelper.commit(this.getView(), this.getTemplateId(), this.getSelectChapterId());
                if (succ) {
                    //设置按钮锁定等，同时刷新云表单展示提示信息
                    DynamicObject chapter = DisclosureChapterHelper.getChapter(this.getSelectChapterId());
                    setRefreshControl(chapter);
                    this.chapterTreeReturn(null);
                }
            }
            break;
            case BTN_SENDBACK_ITEM: {
                //回退
                checkPerm(itemKey);
                // Send-back refreshes like commit: reload the chapter, reset button state, then
                // resend the chapter tree.
                boolean succ = DisclosureChapterHelper.sendback(this.getView(), this.getTemplateId(), this.getSelectChapterId());
                if (succ) {
                    DynamicObject chapter = DisclosureChapterHelper.getChapter(this.getSelectChapterId());
                    setRefreshControl(chapter);
                    this.chapterTreeReturn(null);
                }
            }
            break;
            case BTN_ENABLE_ITEM: {
                checkPerm(itemKey);
                // Enable and disable do not check a result; the tree is resent either way.
                DisclosureChapterHelper.enable(this.getView(), this.getTemplateId(), this.getSelectChapterId());
                this.chapterTreeReturn(null);
            }
            break;
            case BTN_DISABLE_ITEM: {
                checkPerm(itemKey);
                DisclosureChapterHelper.disable(this.getView(), this.getTemplateId(), this.getSelectChapterId());
                this.chapterTreeReturn(null);
            }
            break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        // Without a model id no filter is applied and the F7 opens unfiltered.
        if (Objects.isNull(this.getDmModelId())) {
            return;
        }
        String key = evt.getProperty().getName();
        JSONObject jsonObject = null;
        switch (key) {
            case CLOSEDCALLBACK_FILTER_VALUE: {
                //取值
                jsonObject = getCallBackType(DisclosureConstants.CallBackType.EVENT_DIM_F7);
                if (Objects.nonNull(jsonObject)) {
                    // The dimension number from the cached EVENT_DIM_F7 arguments is lower-cased
                    // to match the keys in KEY_DIMF7MAP; for example "Entity" becomes "entity",
                    // and the filter is applied only when that key maps to an id.
                    String dimKey = jsonObject.getJSONObject("dim").getString("number").toLowerCase();
                    if (StringUtils.isNotEmpty(dimKey)) {
                        Map<String, Long> f7DimMap = (Map<String, Long>) SerializationUtils.fromJsonString(this.getPageCache().get(KEY_DIMF7MAP), Map.class);
                        if (Objects.nonNull(f7DimMap.get(dimKey))) {
                            Map<String, Set<Long>> templateDimMap = (Map<String, Set<Long>>) SerializationUtils.fromJsonString(this.getPageCache().get(KEY_TEMPLATEDIMMAP), Map.class);
                            // A mapped "scenario" id is passed as the scenario constraint,
                            // otherwise null; it is present only when initDimF7 or the event's
                            // dimList put it in the map.
                            Object scenario = f7DimMap.containsKey("scenario") ? f7DimMap.get("scenario") : null;
                            DmSingleF7ServiceHelper.beforeF7Select(evt, this.getSourceModelId(), templateDimMap, f7DimMap, scenario, dimKey);
                        }
                    }
                }
                break;
            }
            case DATASET_BASEDATA: {
                //数据集F7过滤
                ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
                // Starts from all datasets plus the selected chapter's datasets in the FIDM
                // application, narrows to the dataset types of the module named by the cached
                // "type" when one is given, and then requires status "1".
                QFilter filter = DatasetServiceHelper.getAllDataSetAndChapterDataSetQFilter(this.getDmModelId(),
                        this.getSelectChapterId(), ApplicationTypeEnum.FIDM.getAppnum());
                jsonObject = getCallBackType(DisclosureConstants.CallBackType.EVENT_DS_F7);
                if (Objects.nonNull(jsonObject)) {
                    String typeStr = jsonObject.getString("type");
                    if (StringUtils.isNotEmpty(typeStr)) {
                        filter.and("type", "in", Arrays.asList(ModuleEnum.getModuleByType(typeStr).getDatasetTypes()));
                    }
                }
                filter.and("status", "=", "1");
                formShowParameter.getListFilterParameter().setFilter(filter);
                break;
            }
            case DATASET_BASEDATA_FORMULA: {
                //公式数据集F7过滤
                ListShowParameter formParameter = (ListShowParameter) evt.getFormShowParameter();
                // Formula F7 shows only rows whose dataset equals the id cached for
                // EVENT_DATASET_FORMULA; with nothing cached the list is left unfiltered.
                JSONObject json = getCallBackType(DisclosureConstants.CallBackType.EVENT_DATASET_FORMULA);
                if (Objects.nonNull(json)) {
                    QFilter formulaFilter = new QFilter("dataset", "=", json.getLong("id"));
                    formParameter.getListFilterParameter().setFilter(formulaFilter);
                }
                break;
            }
        }

    }

    /**
     * Reads the newly selected row from the model and replies to the front-end component whose
     * primaryKey was cached when the F7 event arrived; an empty selection sends nothing.
     */
    public void afterF7Select(AfterF7SelectEvent afevt) {
        String key = ((BasedataEdit) afevt.getSource()).getKey();
        if (DATASET_BASEDATA.equalsIgnoreCase(key)) {
            //数据集选值
            Object newVaule = this.getModel().getValue(DATASET_BASEDATA);
            if (Objects.nonNull(newVaule)) {
                String primaryKey = getCallBackPrimaryKey(DisclosureConstants.CallBackType.EVENT_DS_F7);
                Object data = DisclosureDesignHelper.dsF7Result(this.getDmModelId(), this.getSelectChapterId(), (DynamicObject) newVaule, primaryKey);
                SendToVue(data);
            }
        } else if (DATASET_BASEDATA_FORMULA.equalsIgnoreCase(key)) {
            //公式添加选值
            Object newVaule = this.getModel().getValue(DATASET_BASEDATA_FORMULA);
            if (Objects.nonNull(newVaule)) {
                String primaryKey = getCallBackPrimaryKey(DisclosureConstants.CallBackType.EVENT_DATASET_FORMULA);
                Object data = DisclosureDesignHelper.datasetFormulaResult((DynamicObject) newVaule, primaryKey);
                SendToVue(data);
            }
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Also called directly by isDocChangedResult with a synthetic Yes result, so each branch
        // must work without a dialog having been shown.
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        switch (key) {
            case CALLBACKID_DEL_CONFIRM: {
                //删除变量确定
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    // The variable id comes from the cached EVENT_VAR_DELETE arguments rather than
                    // from the dialog, so it is the id that evVarDelete confirmed; a non-numeric
                    // id makes Long.parseLong throw.
                    JSONObject jsonObject = getCallBackType(DisclosureConstants.CallBackType.EVENT_VAR_DELETE);
                    if (Objects.nonNull(jsonObject)) {
                        String id = jsonObject.getString("id");
                        if (StringUtils.isNotEmpty(id)) {
                            try {
                                Set<Long> ids = new HashSet<>(10);
                                ids.add(Long.parseLong(id));
                                //删除
                                QFilter filter = new QFilter("id", "in", ids);
                                int delete = BusinessDataWriter.delete("fidm_disc_variable",
                                        new QFilter[]{filter});
                                // The success notice appears only when at least one row was
                                // deleted, but the variable list is refreshed in both cases.
                                if (delete != 0) {
                                    this.getView().showSuccessNotification(ResManager.
                                            loadKDString("删除成功。", "AbstractDesignPlugin_0", "epm-far-formplugin",
                                                    new Object[0]));
                                }
                            }catch(Exception ex){
                                throw ex;
                            }
                            this.varRefresh(DisclosureConstants.CallBackType.EVENT_VAR_DELETE);
                        }
                    }
                }
            }
            break;
            case CALLBACKID_DELDATASET_CONFIRM: {
                //删除数据集确定
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    Set<Long> ids = new HashSet<>(10);
                    JSONObject jsonObject = getCallBackType(DisclosureConstants.CallBackType.EVENT_DS_DELETE);
                    if (Objects.nonNull(jsonObject)) {
                        String id = jsonObject.getString("id");
                        if (StringUtils.isNotEmpty(id)) {
                            // checkDataSetPerm returns an empty string when deletion is allowed
                            // and shows its own tip otherwise.
                            if (StringUtils.isEmpty(this.checkDataSetPerm(id))) {
                                ids.add(Long.parseLong(id));
                                // A dataset still referenced by the module repository is not
                                // deleted, and the method returns without refreshing the dataset
                                // list.
                                if (QueryServiceHelper.exists("fidm_modulerepository", new QFilter[]{new QFilter("datasetid", "=", LongUtil.toLong(id))})) {
                                    this.getView().showTipNotification(ResManager.
                                            loadKDString("选中的数据集，已被引用，无法删除。", "AbstractDesignPlugin_10",
                                                    "epm-far-formplugin", new Object[0]));
                                    return;
                                }
                                boolean res = DatasetServiceHelper.deleteDataSet(ids);
                                if (res) {
                                    this.getView().showSuccessNotification(ResManager.
                                            loadKDString("删除成功。", "AbstractDesignPlugin_0",
                                                    "epm-far-formplugin", new Object[0]));
                                } else {
                                    this.getView().showSuccessNotification(ResManager.
                                            loadKDString("删除失败。", "AbstractDesignPlugin_1",
                                                    "epm-far-formplugin", new Object[0]));
                                }
                                this.dsRefresh(DisclosureConstants.CallBackType.EVENT_DS_DELETE);
                            }
                        }
                    }

                }
            }
            break;
            // Confirmed refresh re-enters the current chapter through changeChapter, which
            // rebuilds permissions, relocks and reloads it.
            case CALLBACKID_CHAPTER_REFRESH: {
                //刷新确认
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    //刷新成功
                    this.changeChapter(this.getSelectChapterId());
                    this.getView().showSuccessNotification(ResManager.
                            loadKDString("刷新成功。", "AbstractReportPlugin_6", "epm-far-formplugin", new Object[0]));
                }
                break;
            }
            case CALLBACKID_CHAPTER_CLOSE: {
                //退出确认
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    //退出
                    this.getView().close();
                }
                break;
            }
            // Deletes the chapter currently selected in the page cache, which is not necessarily
            // the id that evChapterDelete checked from the event arguments.
            case FIDM_DESGIN_CHAPTERDELETE: {
                //删除确认
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    //执行
                    boolean succ = DisclosureChapterHelper.delete(this.getView(), this, this.getDmModelId(), this.getSelectChapterId());
                    if (succ) {
                        chapterTreeReturn(null);
                        this.getView().showSuccessNotification(ResManager.
                                loadKDString("删除成功。", "AbstractDesignPlugin_0",
                                        "epm-far-formplugin", new Object[0]));
                    } else {
                        this.getView().showSuccessNotification(ResManager.
                                loadKDString("删除失败。", "AbstractDesignPlugin_1",
                                        "epm-far-formplugin", new Object[0]));
                    }


                }
            }
            break;
            // Closes the designer after the no-permission message from initDesignFormInput or
            // setRefreshControl is acknowledged.
            case FIDM_MSG_CLOSE: {
                this.getView().close();
            }
            break;
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // The action id is the close-callback id given when each child form was opened; several
        // branches act only when the child returned data.
        switch (actionId) {
            case "fidm_modulerepository": {
                //模块库返回
                if (Objects.nonNull(returnData)) {
                    this.getView().showSuccessNotification(ResManager.
                            loadKDString("保存成功。", "AbstractChapterPlugin_4", "epm-far-formplugin", new Object[0]));
                    //刷新模块
                    moduleSaveCallBack();
                }
                break;
            }
            case "fidm_chaptersave": {
                //另存章节
                if (Objects.nonNull(returnData)) {
                    this.getView().showSuccessNotification(ResManager.
                            loadKDString("保存成功。", "AbstractChapterPlugin_4", "epm-far-formplugin", new Object[0]));
                }
                break;
            }
            // Single-member dimension F7 closed; the result goes back to the front end as a single
            // member.
            case CLOSEDCALLBACK_FILTER_VALUE: {
                //取值返回
                this.dimMemberReturn(returnData, false);
                break;
            }
            case "fidm_dsfilter_entry": {
                this.datasetFilterEntryCallback(returnData);
                break;
            }
            // Template base info saved; the tree is resent as an edit so the front end gets the
            // updated template header.
            case "fidm_template": {
                //基本信息返回
                if (Objects.nonNull(returnData)) {
                    this.chapterTreeReturn(ChapterEdit);
                }
                break;
            }
            // Variable and dataset add forms refresh their lists whether or not anything was
            // returned.
            case CLOSEDCALLBACK_ADD_VARIABLE:
                //新增变量返回
                this.varRefresh(DisclosureConstants.CallBackType.EVENT_VAR_ADD);
                break;
            case CLOSEDCALLBACK_ADD_DATASET:
                //新增数据集返回
                this.dsRefresh(DisclosureConstants.CallBackType.EVENT_DS_ADD);
                break;
            case "fidm_chapter": {
                //新增返回
                if (Objects.nonNull(returnData)) {
                    this.getView().showSuccessNotification(ResManager.
                            loadKDString("保存成功。", "AbstractChapterPlugin_4", "epm-far-formplugin", new Object[0]));
                    // Passing "fidm_chapter" makes chapterTreeReturn use the EVENT_CHAPTER_ADD
                    // primary key and, when this is the only chapter, select it directly.
                    this.chapterTreeReturn(actionId);
                }
                break;
            }
            case ChapterEdit: {
                //编辑返回
                if (Objects.nonNull(returnData)) {
                    this.getView().showSuccessNotification(ResManager.
                            loadKDString("保存成功。", "AbstractChapterPlugin_4", "epm-far-formplugin", new Object[0]));
                    this.chapterTreeReturn(actionId);
                }
                break;
            }
            case CALLBACKID_SELECT_MEMBERS_CLOSE: {
                //选择成员
                this.dimMemberReturn(returnData, true);
                break;
            }
            case "fidm_report_generate": {
                //生成报告返回
                if (returnData != null) {
                    GenerateTaskInput generateTaskInput = new GenerateTaskInput();
                    // The returned string is turned back into a GenerateFormResult with
                    // deSerializedBytes and handed to the task dispatcher with this plugin as the
                    // callback owner.
                    generateTaskInput.setGenetateFormResult((GenerateFormResult) deSerializedBytes((String) returnData));
                    DisclosureTaskHepler.generateDispatch(this, this.getView(), generateTaskInput);
                }
                break;
            }
            case "task_general_close_back": {
                // A failed task shows its own message, a successful one the generic success
                // notice, and a null result shows nothing.
                GenerateTaskResult generateTaskResult = DisclosureTaskHepler.getGeneralCallBackData(returnData);
                if (generateTaskResult != null && !generateTaskResult.getSuccess()) {
                    this.getView().showTipNotification(generateTaskResult.getMessage());
                } else if (generateTaskResult != null) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("生成成功。", "ReportListPlugin_28", "epm-far-formplugin", new Object[0]));
                }
                break;
            }
        }
    }



    @Override
    public EpbsOperationResult receiveMessage(IContext context) {
        // Incoming messages are delegated to the report adapter, and an empty result object is
        // returned whatever the adapter did.
        ReportAdapterHelper.receiveMessage(this,context);

        return new EpbsOperationResult();
    }

    @Override
    public void customEvent(CustomEventArgs evt) {
        InetConsumerService.super.customEvent(evt);
        String eventName = evt.getEventName();
        String eventArgs = evt.getEventArgs();
        try{
            // Event names that match a CallBackType constant have their raw arguments cached
            // before dispatch, so handlers and the later F7, confirm and close callbacks can read
            // them; valueOf throws for other names and those events are simply not cached.
            DisclosureConstants.CallBackType callBackType = DisclosureConstants.CallBackType.valueOf(eventName);
            putCallBackType(callBackType,eventArgs);
        } catch(Exception ex){
            //非回调类型的事件不缓存
        }

        // Dispatch by event name; a name with no branch is ignored.
        if (eventName.equals(DisclosureConstants.CallBackType.EVENT_GETITEMID.toString())) {
            //前端获取id
            this.evGetItemId(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_DS_F7.toString())) {
            //数据集F7
            this.evDSF7(eventArgs);
        } else if(eventName.equals(DisclosureConstants.CallBackType.EVENT_DATASET_FORMULA.toString())){
            //添加公式
            this.evDatasetFormula(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_SAVE.toString())) {
            //保存部分数据到服务端
            this.evSave(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_VAR_ADD.toString())) {
            //添加清单变量
            this.evVarAdd(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_VAR_DELETE.toString())) {
            //删除清单变量
            this.evVarDelete(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_VAR_EDIT.toString())) {
            //编辑清单变量
            this.evVarEdit(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_DS_ADD.toString())) {
            //添加数据集
            this.evDSAdd(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_DS_DELETE.toString())) {
            //删除数据集
            this.evDSDelete(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_DS_EDIT.toString())) {
            //编辑数据集
            this.evDSEdit(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_DS_FILTER.toString())) {
            //数据源筛选、条件条目
            this.evDSFilter(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_MODULE_SAVE.toString())) {
            //保存扩展模块
            this.evSaveModule(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_MODULE_ADDITEM.toString())) {
            //添加扩展模块条目
            this.evModuleAddItem(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_DIM_F7.toString())) {
            //维度取值
            boolean isSuccess=ReportAdapterHelper.evDimF7(this,this.getDmModelId(),eventArgs);
            if (!isSuccess){
                this.evDimF7(eventArgs);
            }
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_DATASET_VIEW.toString())) {
            //数据集查看
            this.evDatasetView(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_MODULE_CHANGENAME.toString())) {
            //扩展位置改名
            this.evChangeModuleName(eventArgs);
        }else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_FOCUS_BOOKMARK.toString())){
            //文档位置改变
            this.evFocusBookMark(eventArgs);
        }else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_MODULE_DELETE.toString())){
            //删除扩展位置
            this.evModuleDelete(eventArgs);
        }else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_DOCUMENT_CHANGED.toString())){
            //文档改变
            this.evDocumentChanged(eventArgs);
        }else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_UPLOAD_IMAGE.toString())){
            //上传图片
            this.evUploadImage(eventArgs);
        }else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_AI_USER_COMMAND.toString())) {
            this.evAIUserCommand(eventArgs);
        }else if(eventName.equals(DisclosureConstants.CallBackType.EVENT_EXIT.toString())){
            //退出
            this.evExit(eventArgs);
        }else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_CHAPTER_ADD.toString())){
            //新增章节
            this.evChapterAdd(eventArgs);
        }else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_CHAPTER_EDIT.toString())){
            //编辑章节
            this.evChapterEdit(eventArgs);
        }else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_CHAPTER_DELETE.toString())){
            //删除章节
            this.evChapterDelete(eventArgs);
        }else if(eventName.equals(DisclosureConstants.CallBackType.EVENT_CHAPTER_MOVE.toString())){
            //移动章节
            this.evChapterMove(eventArgs);
        }else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_CHAPTER_SHARE.toString())){
            this.evChapterShare(eventArgs);
        }else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_CHAPTER_SWITCH.toString())){
            this.evChapterSwitch(eventArgs);
        }else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_DS_LIST.toString())){
            this.evDsList(eventArgs);
        }else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_DS_DETAIL.toString())){
            this.evDsDetail(eventArgs);
        }else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_DIM_MEMBER_LIST.toString())){
            this.evDimMemberList(eventArgs);
        }else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_WORD_SOCKET_MSG.toString())){
            this.evWordSocketMsg(eventArgs);
        }else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_AI_USER_AGREEMENT.toString())){
            this.evAIUserAgreement(eventArgs);
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        // Unlocking must come before cleanPageCache, because releaseChapter needs the cached
        // design input and locked-chapter entry that the clean-up removes.
        releaseChapter();
        //释放socket注册
        releaseWebSocket();
        cleanPageCache();
        super.pageRelease(e);
    }


    protected void releaseChapter(){
        DesignFormInput formInput = this.getDesignFormInput();
        if (formInput == null) {
            return;
        }

        if (!formInput.isEnabledCooperate()) {
            // Locks are only taken when cooperation is off, so only then is the chapter in the
            // "curlockedchapter" cache entry released.
            String curLockedChapter = this.getPageCache().get("curlockedchapter");
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(curLockedChapter)) {
                LockChapterHelper.releaseChapter("fidm_webdesign", this.getPageCache(), curLockedChapter);
            }
        }
    }



    /**
     * Releases the given chapter's lock for the "fidm_webdesign" entity, and only when cooperative
     * editing is off.
     */
    protected void releaseChapter(String chapterId) {
        DesignFormInput formInput = this.getDesignFormInput();
        if (formInput == null) {
            return;
        }
        if (!formInput.isEnabledCooperate()) {
            LockChapterHelper.releaseChapter("fidm_webdesign", this.getPageCache(), chapterId);
        }
    }

    /**
     * Clears only the design input and locked-chapter entries; the selected chapter and dimension
     * maps stay in the cache.
     */
    protected void cleanPageCache() {
        this.getPageCache().remove(KEY_DESIGN_TEMPLATE_INNPUT);
        this.getPageCache().remove("curlockedchapter");
    }

    protected void releaseWebSocket() {
        String clientId = this.getWebSocketClientId();
        // Unregisters only when an id is cached, but always removes the cache entry.
        if (!StringUtils.isEmpty(clientId)) {
            WordWebSocketService.unRegister(clientId);
        }
        this.getPageCache().remove(KEY_WORD_SOCKETCLIENT_ID);
    }


    protected void setWebsocketUser(String clientId) {
        // The previous client is unregistered first so each page keeps at most one socket
        // registration.
        releaseWebSocket();
        this.getPageCache().put(KEY_WORD_SOCKETCLIENT_ID, clientId);
    }


    protected String getWebSocketClientId() {
        String clientId = this.getPageCache().get(KEY_WORD_SOCKETCLIENT_ID);
        return clientId;
    }


    /**
     * vue获取id
     *
     * @param eventArgs
     */
    protected void evGetItemId(String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        // A new long id is generated and sent as a string, echoing the request's "type" so the
        // front end can match it to the element waiting for an id.
        String itemId = String.valueOf(ID.genLongId());

        JSONObject data = new JSONObject(2);
        data.fluentPut("type", jsonObject.getString("type"));
        data.fluentPut("itemId", itemId);

        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_GETITEMID_RESULT, data, jsonObject.getString("primaryKey"));
        SendToVue(result);
    }

    /**
     * 数据集F7
     *
     * @param eventArgs
     */
    protected void evDSF7(String eventArgs) {
        // Opens the dataset F7 in code; beforeF7Select then filters it using the arguments
        // customEvent cached for EVENT_DS_F7 just before this call.
        BasedataEdit datasetBasedata = (BasedataEdit) this.getControl(DATASET_BASEDATA);
        datasetBasedata.addBeforeF7SelectListener(this);
        datasetBasedata.click();
    }



    /**
     * 添加公式数据集
     *
     * @param eventArgs
     */
    protected void evDatasetFormula(String eventArgs) {
        BasedataEdit datasetBasedata = (BasedataEdit) this.getControl(DATASET_BASEDATA_FORMULA);
        if (Objects.nonNull(datasetBasedata)) {
            datasetBasedata.addBeforeF7SelectListener(this);
            datasetBasedata.click();
        }
    }

    /**
     * 保存到服务端
     *
     * @param eventArgs
     */
    protected void evSave(String eventArgs) {

    }


    /**
     * 添加变量
     *
     * @param eventArgs
     */
    protected void evVarAdd(String eventArgs) {
        // Each variable and dataset editor first checks that the selected chapter is writable;
        // checkPermClass shows the tip itself when it is not.
        if(!this.checkPermClass()){return;}
        VariableService.openVariableEditView(this.getView(), this, null, this.getDmModelId().toString(), this.getSelectChapterId());
    }

    /**
     * 删除变量
     *
     * @param eventArgs
     */
    protected void evVarDelete(String eventArgs) {
        if(!this.checkPermClass()){return;}
        // Only opens the confirm; CALLBACKID_DEL_CONFIRM later reads the id again from the cached
        // event arguments.
        String id = JSON.parseObject(eventArgs).getString("id");
        VariableService.showDelVarConfirmView(this.getView(), this, id);
    }

    /**
     * 编辑变量
     *
     * @param eventArgs
     */
    protected void evVarEdit(String eventArgs) {
        if(!this.checkPermClass()){return;}
        // Empty arguments stop here, after the permission check has already run.
        if (StringUtils.isEmpty(eventArgs)) {
            return;
        }
        String id = JSON.parseObject(eventArgs).getString("id");
        VariableService.openVariableEditView(this.getView(), this, id, this.getDmModelId().toString(), this.getSelectChapterId());
    }

    /**
     * 添加数据集
     *
     * @param eventArgs
     */
    protected void evDSAdd(String eventArgs) {
        if(!this.checkPermClass()){return;}
        DatasetServiceHelper.openAddNewDataSetView(this.getView(), this, this.getDmModelId().toString(), this.getSelectChapterId());
    }

    /**
     * 删除数据集
     *
     * @param eventArgs
     */
    protected void evDSDelete(String eventArgs) {
        if(!this.checkPermClass()){return;}
        if (StringUtils.isEmpty(eventArgs)) {
            return;
        }
        String id = JSON.parseObject(eventArgs).getString("id");

        //权限
        String msg = this.checkDataSetPerm(id);
        if (!StringUtils.isEmpty(msg)) {
            this.getView().showTipNotification(msg);
            return;
        }

        DatasetServiceHelper.showDelDataSetConfirmView(this.getView(), this, id);
    }

    /**
     * 编辑数据集
     *
     * @param eventArgs
     */

    protected void evDSEdit(String eventArgs) {
        if(!this.checkPermClass()){return;}
        String id = JSON.parseObject(eventArgs).getString("id");

        //权限
        String msg = this.checkDataSetPerm(id);
        // Read permission does not stop editing; it sets the page-cache flag "chapterDataSetPerm"
        // and the editor still opens.
        if (!StringUtils.isEmpty(msg)) {
            this.getPageCache().put("chapterDataSetPerm", "true");
        }

        // The template permission check runs only when the dataset can be read.
        if (DatasetDataReader.getSingleDS(Long.parseLong(id)) != null) {
            DatasetListPlugin.checkTemplatePerm(Long.parseLong(id));
        }
        DatasetServiceHelper.openEditDataSetView(this.getView(), this, Long.valueOf(Long.parseLong(id)), "fidm_dataset");
    }

    /**
     * 筛选
     *
     * @param eventArgs
     */
    protected void evDSFilter(String eventArgs) {
        Long dmModelId = this.getDmModelId();
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
        // Models of EMR type are refused before the arguments are parsed.
        if (DisModelTypeEnum.EMR.getType().equals(modelStrategyEx.getModel().getModelInfo().getModelType())) {
            this.getView().showTipNotification(ResManager.loadKDString
                            ("管报体系暂不支持筛选器。",
                                    "EMR_Plugin_06",
                                    "epm-far-formplugin",
                                    new Object[0]));
            return;
        }
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        // Existing filter items are passed to the editor as a JSON string, defaulting to "[]"; for
        // example {"dsId":"12"} with no items opens the editor with no filters.
        String datesetFilterItemsStr = "[]";
        Long datasetId = LongUtil.toLong(jsonObject.getString("dsId"));
        JSONArray datesetFilterItems = jsonObject.getJSONArray("datesetFilterItems");
        if (!Objects.isNull(datesetFilterItems)) {
            datesetFilterItemsStr = datesetFilterItems.toJSONString();
        }
        if (Objects.isNull(datasetId)) {
            this.getView().showTipNotification(ResManager.
                    loadKDString("请先选择“数据集”。", "AbstractDesignPlugin_3", "epm-far-formplugin", new Object[0]));
        } else {
            // Filters apply only to multi-row datasets; an EMR dataset is refused even when the
            // model itself is not EMR.
            if (!DatasetServiceHelper.isMultiRowDataset(datasetId)) {
                this.getView().showTipNotification(ResManager.
                        loadKDString("选择的“数据集”必须是多行。", "AbstractDesignPlugin_4",
                                "epm-far-formplugin", new Object[0]));
            } else {
                if (EMRDatasetAdapterHelper.isEmr(datasetId)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("管报体系暂不支持筛选器。",
                                    "EMR_Plugin_06",
                                    "epm-far-formplugin",
                                    new Object[0]));
                    return;
                }
                DatasetFilterHelper.openEdit(this.getView(), this, this.getDmModelId(), datasetId, datesetFilterItemsStr);
            }
        }
    }

    /**
     * 保存模块
     *
     * @param eventArgs
     */
    protected void evSaveModule(String eventArgs) {
        if(!this.checkPermClass()){return;}
        // Needs both chapter write permission and the module-save button permission before the
        // module is saved.
        this.checkPerm(BTN_MODULE_SAVE);
        DisclosureDesignHelper.saveModule(this.getView(), this,this.getDmModelId(), eventArgs);
    }

    /**
     * 添加模块条目
     *
     * @param eventArgs
     */
    protected void evModuleAddItem(String eventArgs) {
     try{
            JSONObject jsonObject = JSON.parseObject(eventArgs);
            // The new item goes back under the caller's primaryKey; a null item sends nothing, and
            // a business exception is shown as a tip instead of failing the request.
            Object newItem = DisclosureDesignHelper.moduleAddItem(this.getDmModelId(), this.getSelectChapterId(), eventArgs,
                    this.getWordView().getType());
            if (Objects.nonNull(newItem)) {
                Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_MODULE_ADDITEM_RESULT, newItem, jsonObject.getString("primaryKey"));
                SendToVue(result);
            }
        } catch (KDBizException e) {
            this.getView().showTipNotification(e.getMessage());
        }catch (Exception e){
         throw e;
        }
    }

    /**
     * 维度取值
     *
     * @param eventArgs
     */
    protected void evDimF7(String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        try {
            JSONObject dimJsonObject = jsonObject.getJSONObject("dim");
            JSONArray dimListObject = jsonObject.getJSONArray("dimList");
            Long dimensionId = dimJsonObject.getLong("id");
            String isDim= DisclosureJsonHelper.getValue(dimJsonObject,"isDim",null);
            String ebDataset = DisclosureJsonHelper.getValue(jsonObject,"ebDataset","");
            // The template dimension map is built on first use, which also fills KEY_DIMF7MAP
            // before this method overwrites it.
            if (Objects.isNull(this.getPageCache().get(KEY_TEMPLATEDIMMAP))) {
                this.initDimF7();
            }
            Map<String, Set<Long>> templateDimMap = (Map<String, Set<Long>>) SerializationUtils.fromJsonString(this.getPageCache().get(KEY_TEMPLATEDIMMAP), Map.class);
            Map<String, Long> dimF7Map = new LinkedHashMap<>(templateDimMap.size());
            // With a dimList every listed dimension is mapped, otherwise just the one clicked; for
            // example dimList [{"number":"Entity","id":5},{"number":"Scenario","id":7}] gives
            // {"entity":5,"scenario":7}, and beforeF7Select then passes 7 as the scenario.
            if (Objects.nonNull(dimListObject) && dimListObject.size() > 0) {
                for (Object dimObject : dimListObject) {
                    JSONObject dim = (JSONObject) dimObject;
                    dimF7Map.put(dim.getString("number").toLowerCase(), dim.getLong("id"));
                }
            } else {
                dimF7Map.put(dimJsonObject.getString("number").toLowerCase(), dimJsonObject.getLong("id"));
            }
            this.getPageCache().put(KEY_DIMF7MAP, SerializationUtils.toJsonString(dimF7Map));
            ModelStrategyEx modelStrategyEx = new ModelStrategyEx(this.getSourceModelId());
            // The dimension is looked up in the source model, not the disclosure model used
            // elsewhere in this class.
            DimensionInfo dimensionInfo = DimensionUtils.getDimById(modelStrategyEx.getDim().getDimList(false),dimensionId);
            //是否多成员
            if("2".equalsIgnoreCase(isDim)){
                List<DimMemberInfo> members = new ArrayList<>(10);
                JSONArray membersArarry = dimJsonObject.getJSONArray("members");
                if(membersArarry!=null){
                    for(Object memberObj:membersArarry){
                        JSONObject memberJson =(JSONObject)memberObj;
                        if(memberJson!=null){
                            DimMemberInfo dimMemberInfo = new DimMemberInfo();
                            dimMemberInfo.setId(memberJson.getLong("id"));
                            dimMemberInfo.setNumber(memberJson.getString("number"));
                            dimMemberInfo.setName(memberJson.getString("name"));
                            members.add(dimMemberInfo);
                        }
                    }
                }

                modelStrategyEx.getDimensionF7().createMultiMemberF7(this.getView(),dimensionInfo,CALLBACKID_SELECT_MEMBERS_CLOSE,this.getPluginName(),members,ebDataset,true,true);
            }else{
                modelStrategyEx.getDimensionF7().createSingleMemberF7(this.getView(),this,dimensionInfo, CLOSEDCALLBACK_FILTER_VALUE,this.getClass().getName(),true,ebDataset);
            }

        } catch (Exception ex) {
            // Any failure while parsing or opening the F7 is only logged; the user sees no message
            // and the front end gets no reply.
            logger.error("not implate dim model", ex);
        }
    }

    /**
     * 数据集查看
     *
     * @param eventArgs
     */
    protected void evDatasetView(String eventArgs) {
        String id = JSON.parseObject(eventArgs).getString("id");
        DatasetServiceHelper.openPreviewPage(this.getView(),this,this.getDmModelId().longValue(), LongUtil.toLong(id).longValue());
    }

    /**
     * 改名
     *
     * @param eventArgs
     */
    protected void evChangeModuleName(String eventArgs) {

    }

    /**
     * 文档位置改变
     *
     * @param eventArgs
     */
    protected void evFocusBookMark(String eventArgs) {

    }

    /**
     * 删除扩展位置
     *
     * @param eventArgs
     */
    protected void evModuleDelete(String eventArgs) {

    }

    /**
     * 文档改变
     *
     * @param eventArgs
     */
    protected void evDocumentChanged(String eventArgs) {

    }

    protected void evUploadImage(String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        String id = jsonObject.getString("id");
        String base64String = jsonObject.getString("base64");
        // Separate global ids are made for the file instance and the file name, so each upload
        // gets its own ".png" name under "fidm_webdesign".
        Long instanceId = GlobalIdUtil.genGlobalLongId();
        String fileName = GlobalIdUtil.genGlobalLongId()+".png";
        String url = DisclosureFileHelper.uploadGenealFile("fidm_webdesign",instanceId,fileName, base64String, true);

        //返回
        JSONObject data = new JSONObject(2);
        data.fluentPut("id", id);
        data.fluentPut("src", url);
        // The reply pairs the front-end element id with the uploaded file's URL under the
        // request's primaryKey.
        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_UPLOAD_IMAGE, data, jsonObject.getString("primaryKey"));
        this.SendToVue(result);
    }

    protected void evAIUserCommand(String eventArgs){
        try {
            Object result = DiscloseGPTService.invokeGpt(eventArgs);
            this.SendToVue(result);
        } catch (KDBizException bizException) {
            // Business errors send their own message back under the primaryKey from the arguments;
            // any other failure is logged and sends a generic tip addressed by the cached
            // EVENT_AI_USER_COMMAND key, which customEvent stored from the same arguments.
            JSONObject jsonObject = JSON.parseObject(eventArgs);
            //业务异常时给前端返回异常简单说明
            String primaryKey= jsonObject.getString("primaryKey");
            this.SendToVue(DisclosureVueHelper.getErrorResult(DisclosureConstants.PropsDataType.DATA_AI_USER_COMMAND,bizException.getMessage(),primaryKey));
        } catch (Exception ex) {
            String tips= ResManager.loadKDString("执行GPT功能异常，请检查。", "AbstractDesignPlugin_22", "epm-far-formplugin", new Object[0]);
            logger.error(tips,ex);
            //返回
            this.SendToVue(DisclosureVueHelper.getErrorResult(DisclosureConstants.PropsDataType.DATA_AI_USER_COMMAND,tips,this.getCallBackPrimaryKey(DisclosureConstants.CallBackType.EVENT_AI_USER_COMMAND)));
        }

    }

    /**
     * 退出
     *
     * @param eventArgs
     */
    protected void evExit(String eventArgs) {
        // The lock is released after close is requested, reading the cache before pageRelease
        // clears it.
        this.getView().close();

        //解锁
        releaseChapter();

    }

    /**
     * 新增章节
     *
     * @param eventArgs
     */
    protected void evChapterAdd(String eventArgs) {
        // Adding a chapter checks the template's permission rather than a chapter's, since the new
        // chapter has none yet.
        if(!this.checkTemplatePermClass()){return;}
        this.checkPerm(FIDM_DESGIN_CHAPTEREDIT);
        DisclosureChapterHelper.openAdd(this.getView(), this, this.getDmModelId(), this.getTemplateId(),this.getWordView().getTypeToInt());

    }

    /**
     * 编辑章节
     *
     * @param eventArgs
     */
    protected void evChapterEdit(String eventArgs) {
        if(!checkPermClass()){return;}
        this.checkPerm(FIDM_DESGIN_CHAPTEREDIT);
        // A missing id defaults to 0, and the edit form opens only when LongUtil.isvalidLong
        // accepts the id and that chapter is writable.
        Long chapterId = DisclosureJsonHelper.getValue(DisclosureJsonHelper.convert(eventArgs), "id", 0L);
        if (LongUtil.isvalidLong(chapterId)) {
            if (!this.checkChapterPermClass(chapterId)) {
                return;
            }
            DisclosureChapterHelper.openEdit(this.getView(), this, chapterId);
        }
    }

    /**
     * 删除章节
     *
     * @param eventArgs
     */
    protected void evChapterDelete(String eventArgs) {
        if(!checkPermClass()){return;}
        this.checkPerm(FIDM_DESGIN_CHAPTERDELETE);
        Long chapterId = DisclosureJsonHelper.getValue(DisclosureJsonHelper.convert(eventArgs), "id", 0L);
        if (LongUtil.isvalidLong(chapterId)) {
            if (!this.checkChapterPermClass(chapterId)) {
                return;
            }
            DynamicObject chapter = DisclosureChapterHelper.getChapter(chapterId);
            // The confirm names the chapter; its FIDM_DESGIN_CHAPTERDELETE callback performs the
            // delete.
            String msg = String.format(ResManager.loadKDString("是否确认删除“%s”。", "AbstractChapterPlugin_1",
                    "epm-far-formplugin", new Object[0]), chapter.getString("name"));
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(FIDM_DESGIN_CHAPTERDELETE, this));
        }
    }

    /**
     * 移动章节
     *
     * @param eventArgs
     */
    protected void evChapterMove(String eventArgs) {
        if(!this.checkPermClass()){return;}
        this.checkPerm(FIDM_DESGIN_CHAPTEREDIT);
        JSONObject jsonObject = DisclosureJsonHelper.convert(eventArgs);
        if(jsonObject==null){
            return ;
        }

        String id = jsonObject.getString("id");
        String toId = jsonObject.getString("toId");
        // Both the moved chapter and the target must be given, and only the moved one is checked
        // for write permission.
        if(StringUtils.isEmpty(id)||StringUtils.isEmpty(toId)){
            return ;
        }
        if (!this.checkChapterPermClass(LongUtil.toLong(id))) {
            return;
        }
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(this.getDmModelId());
        ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();

        DynamicObject chapter1 = DisclosureChapterHelper.getChapter(LongUtil.toLong(id));
        DynamicObject chapter2 = DisclosureChapterHelper.getChapter(LongUtil.toLong(toId));
        if(chapter1==null ||chapter2==null){
            return ;
        }
        Long chapter1Id = chapter1.getLong("id");
        Long chapter2Id = chapter2.getLong("id");
        Integer sequence1 = chapter1.getInt("sequence");
        Integer sequence2 = chapter2.getInt("sequence");

        // The two sequences are swapped; for example a chapter at 3 moved to one at 1 takes 1 and
        // logs a move up, while a target with the larger sequence logs a move down.
        OperationName operationName = OperationName.CATALOG_MOVE_UP;
        if (sequence1 != null && sequence2 != null && sequence2 > sequence1) {
            operationName = OperationName.CATALOG_MOVE_DOWN;
        }

        //交换顺序
        try {
            Map<String, Integer> sequenceData = new LinkedHashMap<>(10);
            sequenceData.put(chapter1Id.toString(), sequence2);
            sequenceData.put(chapter2Id.toString(), sequence1);
            DisclosureChapterHelper.updateSequence(sequenceData);
        }catch(Exception ex){
            DisclosureLogHelper.writeTemplateChapter(OperationResult.FAILURE,operationName,modelInfo,chapter1Id);
            throw ex;
        }

        DisclosureLogHelper.writeTemplateChapter(OperationResult.SUCCESS,operationName,modelInfo,chapter1Id);
        // The tree is resent using the EVENT_CHAPTER_EDIT primary key.
        chapterTreeReturn(ChapterEdit);

    }


    protected void evChapterShare(String eventArgs){
        if(!checkPermClass()){return;}
        this.checkPerm(FIDM_DESGIN_CHAPTERSHARE);
        Long chapterId = DisclosureJsonHelper.getValue(DisclosureJsonHelper.convert(eventArgs), "id", 0L);
        if (LongUtil.isvalidLong(chapterId)) {
            if (!this.checkChapterPermClass(chapterId)) {
                return;
            }
            // Opens the modal that saves this chapter to the chapter library; its close callback
            // only shows a notice.
            this.saveAsChapter(chapterId);
        }
    }

    private boolean checkChapterPermClass(Long chapterId) {
        DesignFormInput input = this.getDesignFormInput();
        // Missing design input or an id rejected by LongUtil.isvalidLong counts as allowed; only a
        // cached no-permission or read-only value blocks with a tip.
        if (input == null || !LongUtil.isvalidLong(chapterId)) {
            return true;
        }
        String perm = input.getChapterPermMap().get(chapterId);
        if (PermClassBaseHelper.isNoPerm(perm) || PermClassBaseHelper.isReadPerm(perm)) {
            this.getView().showTipNotification(ResManager.loadKDString("您没有该章节的读写权限。", "AbstractChapterPlugin_9",
                    "epm-far-formplugin", new Object[0]));
            return false;
        }
        return true;
    }


    /**
     * 章节切换
     * @param eventArgs
     */
    protected void evChapterSwitch(String eventArgs){
        Long chapterId = DisclosureJsonHelper.getValue(DisclosureJsonHelper.convert(eventArgs), "id", 0L);
        // A valid id switches chapters; anything else only resends the tree.
        if (LongUtil.isvalidLong(chapterId)) {
            this.changeChapter(chapterId);
        }else{
            this.chapterTreeReturn(ChapterEdit);
        }
    }

    /**
     * 数据集目录获取
     * @param eventArgs
     */
    protected void evDsList(String eventArgs){
        List<DataSetBaseVo> list = ExpressionDSHelper.getDatasets(this.getDmModelId());
        JSONObject data = new JSONObject();
        data.put("datasets",list);
        // Sent with an empty primary key, unlike the replies that echo a cached one.
        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_DS_LIST, data,"");
        this.SendToVue(result);
    }

    /**
     * 数据集字段明细
     * @param eventArgs
     */
    protected void evDsDetail(String eventArgs){
        Long datasetId = DisclosureJsonHelper.getValue(DisclosureJsonHelper.convert(eventArgs), "id", 0L);
        if (LongUtil.isvalidLong(datasetId)) {
            ResultInfoEx<DatasetCalcInfo> resultInfoEx = ExpressionDSHelper.getDatasetDtoById(this.getDmModelId(),datasetId);
            if(resultInfoEx.isSuccess()){
                // The DTO is round-tripped through fastjson into a JSONObject so
                // convertLongToStringFromJson can rewrite its long values as strings; a failed
                // lookup sends nothing.
                JSONObject data = JSONObject.parseObject(JSON.toJSONString(resultInfoEx.getData()));
                DisclosureJsonHelper.convertLongToStringFromJson(data);
                Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_DS_DETAIL, data,"");
                this.SendToVue(result);
            }
        }
    }

    /**
     * 维度成员列表
     * @param eventArgs
     */
    protected void evDimMemberList(String eventArgs){
        JSONObject input = DisclosureJsonHelper.convert(eventArgs);
        String key = DisclosureJsonHelper.getValue(input, "key", "");
        String dimNumber = DisclosureJsonHelper.getValue(input, "dimNumber", "");
        // Up to "top" members are requested, 10 when not given, with "key" passed to the member
        // search; an unknown dimension number sends nothing.
        int top = DisclosureJsonHelper.getValue(input, "top", 10);

        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(this.getDmModelId());
        List<DimensionInfo> dimensionInfos = modelStrategyEx.getDim().getDimList();
        DimensionInfo dimensionInfo =  DimensionUtils.getDimByNumber(dimensionInfos, dimNumber);
        if(dimensionInfo==null){
            return ;
        }
        List<DimMemberInfo> memberInfos = modelStrategyEx.getDimMember().getMemberList(dimensionInfo, key, top);

        JSONObject data = new JSONObject();
        data.put("members",memberInfos);
        data.put("dimId",dimensionInfo.getId().toString());
        data.put("dimNumber",dimensionInfo.getNumber());
        data.put("dimName",dimensionInfo.getName());

        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_DIM_MEMBER_LIST, data,"");
        this.SendToVue(result);
    }

    /**
     * 接收WEBSOCKET过来的消息
     * @param eventArgs
     */
    protected void evWordSocketMsg(String eventArgs){
        JSONObject input = DisclosureJsonHelper.convert(eventArgs);
        if(input==null){
            return ;
        }

        String clientId =input.getString("clientId");
        String chapterId = input.getString("chapterId");
        // Messages without a client id are dropped; the remaining fields are copied as given into
        // the command for the websocket service.
        if(StringUtils.isEmpty(clientId)){
            return;
        }
        String type = input.getString("type");
        String content = input.getString("content");
        String url = input.getString("url");
        boolean ayncFileUrl = DisclosureJsonHelper.getValue(input,"ayncFileUrl",false);

        WordWebSocketCommand socketCommand = new WordWebSocketCommand();
        socketCommand.setClientId(clientId);
        socketCommand.setContent(content);
        socketCommand.setChapterId(chapterId);
        socketCommand.setType(type);
        socketCommand.setAyncFileUrl(ayncFileUrl);
        socketCommand.setUrl(url);
        WordWebSocketService.receiveMessage(socketCommand);
    }

    protected void evAIUserAgreement(String eventArgs){
        DiscloseGPTService.openAgreement(this.getView());
    }

    /**
     * 向前端发送数据
     * @param data
     */
    protected void SendToVue(Object data){
       // All replies to the front end go through this one method.
       ReportCommonExHelper.SendToVue(this.getView(),data);
    }


    protected void putCallBackType(DisclosureConstants.CallBackType callBackType, String value){
        // Cached per callback type in the page cache; later calls for the same type replace the
        // stored arguments.
        ReportCommonExHelper.putCallBackType(this.getPageCache(),callBackType,value);
    }

    protected JSONObject getCallBackType(DisclosureConstants.CallBackType callBackType){
        return ReportCommonExHelper.getCallBackType(this.getPageCache(),callBackType);
    }

    protected String getCallBackPrimaryKey(DisclosureConstants.CallBackType callBackType){
        return ReportCommonExHelper.getCallBackPrimaryKey(this.getPageCache(),callBackType);
    }


    protected void initDimF7() {
        // Model ids of zero or less leave both maps unset.
        if (this.getDmModelId() <= 0) {
            return;
        }
        //考虑到取不到场景，只取出维度id
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(this.getDmModelId());
        Map<String, Set<Long>> templateDimMap = modelStrategyEx.getDim().getDimDataMap(null);
        //模型维度key：number，value：id
        Map<String, Long> dimF7Map = new LinkedHashMap<>(templateDimMap.size());
        // Keys are "dimensionId/number"; for example "101/Entity" yields the entry "entity" mapped
        // to 101.
        for (Map.Entry<String, Set<Long>> entry : templateDimMap.entrySet()) {
            String dimKey = entry.getKey();
            String[] splitDimKey = dimKey.split("/");
            Long dimensionId = LongUtil.toLong(splitDimKey[0]);
            String dimNumber = splitDimKey[1];
            dimF7Map.put(dimNumber.toLowerCase(), dimensionId);
        }
        this.getPageCache().put(KEY_DIMF7MAP, SerializationUtils.toJsonString(dimF7Map));
        this.getPageCache().put(KEY_TEMPLATEDIMMAP, SerializationUtils.toJsonString(templateDimMap));
    }

    /**
     * 数据初始化
     */
    protected void dataInit() {
        DesignFormInput input = this.getDesignFormInput();
        // Without cached input an empty permission map is used for the visible-chapter list.
        Map<Long, String> chapterPermMap = input == null ? new LinkedHashMap<>(10) : input.getChapterPermMap();
        //树形结构
        List<Map<String, String>> chapters = DisclosureDesignHelper.getChapterInfoByTemplateAndPerm(this.getTemplateId(),chapterPermMap);
        Long chapterId = 0L;
        if (chapters.size() > 0) {
            // The first visible chapter is opened; with none, 0 goes to changeChapter, which shows
            // the add-chapter prompt.
            chapterId = LongUtil.toLong(chapters.get(0).get("id"));
        }
        changeChapter(chapterId);
    }

    /**
     * Does nothing here; changeChapter calls it with a valid new chapter id after locks and
     * buttons are set.
     */
    protected void dataInit(Long chapterId){

    }

    /**
     * 章节改变
     *
     * @param newChapterId
     */
    private void changeChapter(Long newChapterId) {
        // Permissions are reloaded on each switch, the old chapter is unlocked before the new one
        // is locked in setRefreshControl, and the selection is stored before dataInit so
        // getSelectChapterId already returns the new id.
        initDesignFormInput();
        Long oldChapterId = this.getSelectChapterId();
        DynamicObject newChapter = DisclosureChapterHelper.getChapter(newChapterId, false);
        //新增的情况下oldchapterid为空
        releaseChapter(oldChapterId==null?"":oldChapterId.toString());
        this.setSelectChapterId(newChapterId);
        this.setRefreshControl(newChapter);

        if (LongUtil.isvalidLong(newChapterId)) {
            dataInit(newChapterId);
        } else {
            // With no valid chapter the front end gets a message telling the user to add a
            // chapter, tagged with viewOper "addChapter".
            JSONObject dataEx = new JSONObject();
            dataEx.put("viewOper", "addChapter");
            String msg = ResManager.loadKDString("请点击下方的新增章节按钮，新增章节后选中章节开始设计披露报告。","DisclosureServiceHelper_30",
                    "epm-far-business",new Object[0]);
            JSONObject data = DisclosureDesignHelper.dataInfo(msg,dataEx);
            this.SendToVue(data);
        }

    }

    private void setRefreshControl(DynamicObject newChapter) {
        DesignFormInput formInput = this.getDesignFormInput();
        if (formInput == null) {
            return;
        }

        // Save stays enabled unless the chapter is committed, its lock fails or it is read-only;
        // commit, send-back, enable and disable follow the permission only. For example, a
        // committed chapter with write permission has save disabled but commit enabled.
        boolean isSaveBtnEnable = true;
        if (newChapter != null) {
            //权限检测
            //1）提交的，不能保存
            boolean commited = ChapterCommitStatusEnum.COMMIT.getType().equalsIgnoreCase(newChapter.getString("commitstatus"));
            if (commited) {
                isSaveBtnEnable = false;
            }

            Long newCharpteId = newChapter.getLong("id");

            //2）是否开启协作编辑
            List<String> tips = new ArrayList<>(2);
            if (!formInput.isEnabledCooperate()) {
                //2.1没开启的话，默认锁定章节
                //当前用户锁定新的章节
                int status = LockChapterHelper.lockChapter("fidm_webdesign", this.getPageCache(), String.valueOf(newCharpteId), tips);
                //锁定失败
                if(status == LockChapterHelper.LOCK_FAILED){
                    tips.forEach(m->this.getView().showTipNotification(m));
                    isSaveBtnEnable = false;
                }
            }

            //3）章节权限：无权限或只读时禁用保存、提交等按钮
            DesignFormInput input = this.getDesignFormInput();
            if (input != null) {
                Map<Long, String> chapterPermMap = input.getChapterPermMap();
                String perm = chapterPermMap.get(newCharpteId);
                boolean isReadOnlly = false;
                // No permission shows a message that closes the form on confirm, and the chapter
                // is also treated as read-only.
                if (PermClassBaseHelper.isNoPerm(perm)) {
                    String msg = ResManager.loadKDString("报告模板无权限或已删除。", "AbstractChapterPlugin_12",
                            "epm-far-formplugin", new Object[0]);
                    this.getView().showMessage(msg,
                            MessageTypes.Default,
                            new ConfirmCallBackListener(FIDM_MSG_CLOSE));
                    isReadOnlly = true;
                } else if (DataTypeEnum.READ.getIndex().equalsIgnoreCase(perm)) {
                    isReadOnlly = true;
                }
                //同步保存、提交等权限管控
                this.getView().setEnable(Boolean.valueOf(
                        !isReadOnlly), new String[]{BTN_SAVE, BTN_COMMIT_ITEM,
                        BTN_SENDBACK_ITEM, BTN_ENABLE_ITEM, BTN_DISABLE_ITEM});
                if (isSaveBtnEnable && isReadOnlly) {
                    isSaveBtnEnable = false;
                }
            }
            this.getView().setEnable(Boolean.valueOf(isSaveBtnEnable), new String[]{BTN_SAVE});
            // Preview is enabled whenever a chapter exists, even a read-only or committed one.
            this.getView().setEnable(Boolean.valueOf(true), new String[]{BTN_PREVIEW});
        } else {
            // Without a chapter every chapter action, preview included, is disabled.
            this.getView().setEnable(Boolean.valueOf(false),
                    new String[]{BTN_SAVE, BTN_COMMIT_ITEM, BTN_SENDBACK_ITEM, BTN_ENABLE_ITEM, BTN_DISABLE_ITEM,
                            BTN_PREVIEW});
        }
    }

    protected String checkDataSetPerm(String dataSetId) {
        String msg = "";
        String perm = PermClassEntityHelper.getSingleFIDMPermission("fidm_dataset",
                LongUtil.toLong(dataSetId), this.getDmModelId(),
                this.getUserId(), FIMDMODEL);
        // Permission "2" loads the read-only message; any other value returns an empty string,
        // which callers read as allowed.
        if ("2".equals(perm)) {
            msg = ResManager.loadKDString("当前数据集您仅有“只读”权限，不能删除。", "AbstractDesignPlugin_6", "epm-far-formplugin", new Object[0]);
        }
        if (!StringUtils.isEmpty(msg)) {
            this.getView().showTipNotification(msg);
        }
        return msg;
    }

    protected void moduleSaveCallBack() {
        // Reloads the module list and answers the request that started the module save, using its
        // cached primary key.
        List<Map<String, Object>> moduleList = ModuleServiceHelper.getModuleList(this.getDmModelId(), "1");
        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_MODULE_REFRESH, moduleList, this.getCallBackPrimaryKey(DisclosureConstants.CallBackType.EVENT_MODULE_SAVE));
        SendToVue(result);
    }

    protected boolean dimMemberReturn(Object returnData, boolean isMuti) {
        // Nothing is sent unless a dimension F7 request is cached, since its dimension and
        // primaryKey address the reply.
        JSONObject jsonObject = getCallBackType(DisclosureConstants.CallBackType.EVENT_DIM_F7);
        if (jsonObject == null) {
            return false;
        }
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(this.getDmModelId());
        String dimNumber = jsonObject.getJSONObject("dim").getString("number");
        String dimShortNumber = jsonObject.getJSONObject("dim").getString("shortNumber");
        JSONObject data = new JSONObject(2);
        data.fluentPut("dimNumber", dimNumber);
        data.fluentPut("dimShortNumber", dimShortNumber);
        if (isMuti) {
            MutilF7MemberResult mutilF7MemberResult = modelStrategyEx.getDimensionF7().getMutilF7MemberList(this, returnData);
            // An empty multi-selection returns false without a reply.
            if (mutilF7MemberResult.getMemberInfos().size() == 0) {
                return false;
            }
            data.put("member", new LinkedHashMap(1));
            data.fluentPut("members", DimensionUtils.dimMemberConvertToMap(mutilF7MemberResult.getMemberInfos()));
            // Selected names are joined with commas, for example "A" and "B" give "A,B"; "member"
            // is set to an empty map and isDim to "2" so the front end treats the value as
            // multi-member.
            data.fluentPut("dislapyText", String.join(",",mutilF7MemberResult.getMemberInfos().stream().map(m->m.getName()).collect(Collectors.toList())));
            data.fluentPut("isDim", "2");
        } else {
            DimMemberInfo memberInfo = modelStrategyEx.getDimensionF7().singleClosedCallBack(returnData);
            if (memberInfo == null) {
                return false;
            }
            data.fluentPut("member", DimensionUtils.dimMemberConvertToMap(memberInfo));
            data.fluentPut("dislapyText", memberInfo.getName());
        }
        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_DIM_F7_RESULT, data, jsonObject.getString("primaryKey"));
        SendToVue(result);
        return true;
    }


    private void datasetFilterEntryCallback(Object returnData) {
        if (Objects.isNull(returnData)) {
            return;
        }
        // The filter editor returns a JSON string, parsed with Jackson into filter items.
        List<DatasetFilterItem> filterEntry = JacksonUtils.fromJson((String) returnData, new TypeReference<List<DatasetFilterItem>>() {
        });
        String itemId = "";
        String datasetId = "";
        String filterView = "";
        // The item id, dataset id and readable filter text come only from the cached
        // EVENT_DS_FILTER request; without it they stay empty.
        JSONObject jsonObject = getCallBackType(DisclosureConstants.CallBackType.EVENT_DS_FILTER);
        if (Objects.nonNull(jsonObject)) {
            itemId = jsonObject.getString("itemId");
            datasetId = jsonObject.getString("dsId");
            filterView = DatasetFilterHelper.getFilterView(this.getDmModelId(), LongUtil.toLong(datasetId), filterEntry);
        }

        /*
         * 将DatasetFilterItem转换成json对象，Vue中要将dimensionId、memberId字段转换为字符串
         */
        JSONArray filterEntryJson = JSON.parseArray(JSON.toJSONString(filterEntry));
        for (Object filter : filterEntryJson) {
            JSONObject filterObject = (JSONObject) filter;
            // Dimension and member ids are rewritten as strings in each filter entry.
            filterObject.put("dimensionId", filterObject.getString("dimensionId"));
            filterObject.put("memberId", filterObject.getString("memberId"));
        }

        JSONObject data = new JSONObject(4);
        data.fluentPut("itemId", itemId);
        data.fluentPut("dsId", datasetId);
        data.fluentPut("datesetFilterItems", filterEntryJson);
        data.fluentPut("datesetFilterItemsStr", filterView);

        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_DS_FILTER_RESULT, data, this.getCallBackPrimaryKey(DisclosureConstants.CallBackType.EVENT_DS_FILTER));
        SendToVue(result);
    }

    protected void varRefresh(DisclosureConstants.CallBackType callBackType) {
        // Rebuilds the selected chapter's variable tree and answers the request cached under the
        // given callback type.
        List<Map<String, String>> chapterTreeList = VariableService.getChapterTreeList(this.getDmModelId(), this.getSelectChapterId());
        String primaryKey = this.getCallBackPrimaryKey(callBackType);
        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_VAR_REFRESH, chapterTreeList, primaryKey);
        SendToVue(result);
    }

    protected void dsRefresh(DisclosureConstants.CallBackType callBackType) {
        // Rebuilds the selected chapter's dataset tree for the FIDM application, addressed like
        // varRefresh.
        List<Map<String, String>> chapterTreeList = DatasetServiceHelper.getChapterTreeList(this.getDmModelId(), this.getSelectChapterId(), ApplicationTypeEnum.FIDM.getAppnum());
        String primaryKey = this.getCallBackPrimaryKey(callBackType);
        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_DS_REFRESH, chapterTreeList, primaryKey);
        SendToVue(result);
    }

    protected boolean chapterTreeReturn(String actionId){
        DisclosureConstants.CallBackType callBackType = null;
        // Only "fidm_chapter" and ChapterEdit are recognized; null or any other id uses the
        // EVENT_CHAPTER_DELETE primary key.
        if("fidm_chapter".equalsIgnoreCase(actionId)){
            callBackType = DisclosureConstants.CallBackType.EVENT_CHAPTER_ADD;
        }else if(ChapterEdit.equalsIgnoreCase(actionId)){
            callBackType = DisclosureConstants.CallBackType.EVENT_CHAPTER_EDIT;
        }else{
            callBackType = DisclosureConstants.CallBackType.EVENT_CHAPTER_DELETE;
        }

        String primaryKey = "";
        JSONObject jsonObject = getCallBackType(callBackType);
        if(jsonObject!=null){
            primaryKey = jsonObject.getString("primaryKey");
        }

        // Permissions are reloaded first because adding or editing a chapter can change the
        // permission map.
        this.initDesignFormInput();
        DesignFormInput input = this.getDesignFormInput();
        Map<Long, String> chapterPermMap = input == null ? new LinkedHashMap<>(10) : input.getChapterPermMap();
        //树形结构
        List<Map<String, String>> chapters = DisclosureDesignHelper.getChapterInfoByTemplateAndPerm(this.getTemplateId(),chapterPermMap);
        Object template = DisclosureDesignHelper.getTempalteInfo(this.getTemplateId());
        JSONObject data = new JSONObject();
        data.put("chapter",chapters);
        data.put("template",template);

        // With no chapters left the selection is reset and the add prompt sent, and the empty tree
        // still follows.
        if(chapters.size()==0){
            changeChapter(null);
        }

        // After an add that leaves exactly one chapter, that chapter is opened and no tree reply
        // is sent.
        if(callBackType== DisclosureConstants.CallBackType.EVENT_CHAPTER_ADD&& chapters.size()==1){
            changeChapter(LongUtil.toLong(chapters.get(0).get("id")));
            return true;
        }

        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_CHAPTER_TREE, data, primaryKey);
        SendToVue(result);
        return true;
    }

    /**
     * Read from the "KEY_MODEL_ID" form parameter on each call; it is null if the page was opened
     * without it.
     */
    public Long getDmModelId() {
        Long modelId = (Long) this.getFormCustomParam("KEY_MODEL_ID");
        return modelId;
    }

    /**
     * Null until initDesignFormInput has cached the input.
     */
    public Long getTemplateId() {
        Long templateId = null;
        DesignFormInput input = this.getDesignFormInput();
        if (input != null) {
            templateId = input.getTemplateId();
        }
        return templateId;
    }

    /**
     * 获取当前选择的章节
     *
     * @return
     */
    protected Long getSelectChapterId() {
        // An empty cache entry gives 0, so callers see 0 rather than null when no chapter is
        // selected.
        String chapterIdStr = this.getPageCache().get(KEY_CHAPTER_VUE);
        if (StringUtils.isEmpty(chapterIdStr)) {
            return 0L;
        }
        return LongUtil.toLong(chapterIdStr);
    }


    /**
     * 设置当前章节
     *
     * @param chapterId
     */
    protected void setSelectChapterId(Long chapterId) {
        // Null is stored as "0".
        this.getPageCache().put(KEY_CHAPTER_VUE, chapterId == null ? "0" : chapterId.toString());
    }


    /**
     * Checks the selected chapter; missing input or an id rejected by LongUtil.isvalidLong counts
     * as allowed.
     */
    protected Boolean checkPermClass(){
        DesignFormInput input = this.getDesignFormInput();
        if (input == null) {
            return true;
        }

        Long chapterId = this.getSelectChapterId();
        if (LongUtil.isvalidLong(chapterId)) {
            String perm = input.getChapterPermMap().get(chapterId);
            if(PermClassBaseHelper.isNoPerm(perm)||PermClassBaseHelper.isReadPerm(perm)){
                this.getView().showTipNotification(ResManager.loadKDString("您没有该章节的读写权限。", "AbstractChapterPlugin_9",
                        "epm-far-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the template's own permission, used for adding chapters.
     */
    protected Boolean checkTemplatePermClass(){

        DesignFormInput input = this.getDesignFormInput();
        if (input == null) {
            return true;
        }

        String perm = input.getTemplatePerm();
        if(PermClassBaseHelper.isNoPerm(perm)||PermClassBaseHelper.isReadPerm(perm)){
            this.getView().showTipNotification(ResManager.loadKDString("您没有该模板的读写权限。", "AbstractChapterPlugin_14",
                    "epm-far-formplugin", new Object[0]));
            return false;
        }

        return true;
    }

    /**
     * Guards saveOper and previewOper, showing the select-chapter tip when the selected id is
     * null.
     */
    protected boolean checkSelectChapter() {
        Long chapterId = this.getSelectChapterId();
        if (Objects.isNull(chapterId)) {
            this.getView().showTipNotification(ResManager.
                    loadKDString("请先选择“章节”。", "AbstractChapterPlugin_7", "epm-far-formplugin", new Object[0]));
            return false;
        }
        return true;

    }

    protected void saveOper() {
        if (!checkSelectChapter()) {
            return;
        }

        // A non-empty message from checkAnalysisTemplatePerm blocks the save with that tip.
        String msg = this.checkAnalysisTemplatePerm();
        if (!StringUtils.isEmpty(msg)) {
            this.getView().showTipNotification(msg);
            return;
        }

        // Saving is triggered by sending the DATA_SAVE props message to the front end.
        SendToVue(DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_SAVE));
    }

    protected void modifyBaseInfoOper() {
        // Opens the template form modally in edit mode for the current template; its
        // "fidm_template" close callback refreshes the tree.
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("fidm_template");
        param.setCaption(ResManager.loadKDString("基本信息", "AbstractDesignPlugin_7",
                "epm-far-formplugin", new Object[0]));
        Object templateID = this.getTemplateId();
        param.setPkId(templateID);
        param.setCustomParam(PARAM_TEMPLATEID, templateID);
        param.setAppId("fidm");
        param.setStatus(OperationStatus.EDIT);
        param.setCloseCallBack(new CloseCallBack(this, "fidm_template"));
        this.getView().showForm(param);
    }

    protected void saveAsChapter(Long chapterId) {
        if (Objects.isNull(chapterId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择章节。",
                    "AbstractChapterPlugin_5", "epm-far-formplugin", new Object[0]));
            return;
        }
        // The library save form gets the source chapter and model id and answers through the
        // "fidm_chaptersave" close callback.
        String formId = "fidm_chaptersave";
        Long dmModelId = this.getDmModelId();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("oldChapterId", chapterId);
        formShowParameter.setCustomParam("dmmodelid", dmModelId);
        formShowParameter.setFormId(formId);
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, formId));
        formShowParameter.setCaption(ResManager.loadKDString("另存为章节库", "AbstractChapterPlugin_10", "epm-far-formplugin", new Object[0]));
        getPlugin().getView().showForm(formShowParameter);
    }

    /**
     * 预览
     */
    protected void previewOper() {
        // Preview keeps the fixed file name by default.
        this.previewOper(false);
    }

    protected void previewOper(boolean randFileName) {
        if (!checkSelectChapter()) {
            return;
        }

        DynamicObject chapter = DisclosureChapterHelper.getChapter(this.getSelectChapterId(), false);
        // A chapter with no saved URL cannot be previewed; a chapter that cannot be loaded passes
        // this check.
        if (chapter != null && StringUtils.isEmpty(chapter.getString("url"))) {
            this.getView().showTipNotification(ResManager.
                    loadKDString("章节内容为空，请先保存章节。", "AbstractDesignPlugin_8", "epm-far-formplugin", new Object[0]));
            return;
        }


        Long templateId = this.getTemplateId();
        // A missing or non-positive template id shows the same empty-content tip.
        if(templateId == null || templateId <= 0){
            this.getView().showTipNotification(ResManager.
                    loadKDString("章节内容为空，请先保存章节。", "AbstractDesignPlugin_8", "epm-far-formplugin", new Object[0]));
            return;
        }
        DisclosurePreviewSelectHelper.openByChapter(this,this.getView(),this.getDmModelId(),templateId,this.getSelectChapterId(),randFileName,this.getWordView().getType());

    }


    /**
     * 生成报告
     */
    protected void generalReportOper() {
        String formId = "fidm_report_generate";
        String caption = ResManager.loadKDString("生成报告", "DiscTemplateListPlugin_8", "epm-far-formplugin", new Object[0]);
        // The generate form opens modally with this model and template in "generate" mode; its
        // result comes back through "fidm_report_generate".
        GenerateFormInput formInput = new GenerateFormInput();
        formInput.setDmModelId(this.getDmModelId());
        formInput.setTemplateId(this.getTemplateId());
        formInput.setOperType("generate");
        FormShowParameter formShowParameter = DisclosureFormHelper.createFormParam(formInput);
        formShowParameter.setFormId(formId);
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(caption);
        CloseCallBack closeCallBack = new CloseCallBack(this, formId);
        formShowParameter.setCloseCallBack(closeCallBack);

        this.getView().showForm(formShowParameter);
    }


    /**
     * 刷新
     */
    protected void refreshOper() {
        Long chapterId = this.getSelectChapterId();
        if (Objects.isNull(chapterId)) {
            this.getView().showTipNotification(ResManager.
                    loadKDString("请先选择“章节”。", "AbstractChapterPlugin_7", "epm-far-formplugin", new Object[0]));
            return;
        }
        // The pending operation is recorded before asking whether the document changed, because
        // isDocChangedResult reads it.
        this.getPageCache().put(KEY_OPERATION, BTN_REFRESH);
        isDocChanged();
    }

    /**
     * 退出
     */
    protected void existOper() {
        // Exit is recorded first; with no chapter id, isDocChangedResult(false) runs at once and
        // closes the form.
        this.getPageCache().put(KEY_OPERATION, BTN_EXIT);
        Long chapterId = this.getSelectChapterId();
        if (Objects.isNull(chapterId)) {//章节为空，直接退出
            isDocChangedResult(false);
            return;
        }
        isDocChanged();
    }

    /**
     * Does nothing here, so refresh and exit stop after recording the operation unless an override
     * reports back through isDocChangedResult.
     */
    protected void isDocChanged() {

    }

    protected void isDocChangedResult(boolean isChanged) {
        // Unsaved changes bring up a confirm with the matching callback id; otherwise a Yes event
        // is built and passed straight to confirmCallBack, so refresh or exit runs with no dialog.
        String opertion = this.getPageCache().get(KEY_OPERATION);
        String msg = ResManager.loadKDString("数据已修改，本操作会丢失修改的内容，是否确认继续？",
                "AbstractDesignPlugin_18", "epm-far-formplugin", new Object[0]);
        if (BTN_REFRESH.equals(opertion)) {
            if (isChanged) {
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(CALLBACKID_CHAPTER_REFRESH, this));
            } else {
                MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, CALLBACKID_CHAPTER_REFRESH,
                        MessageBoxResult.Yes.getValue());
                this.confirmCallBack(event);
            }
        } else if (BTN_EXIT.equals(opertion)) {
            if (isChanged) {
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(CALLBACKID_CHAPTER_CLOSE, this));
            } else {
                MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, CALLBACKID_CHAPTER_CLOSE,
                        MessageBoxResult.Yes.getValue());
                this.confirmCallBack(event);
            }
        } else if (BTN_CLICK_CHAPTER.equals(opertion)) {
            if (isChanged) {
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(CALLBACKID_CHAPTER_REFRESH, this));
            } else {
                MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, CALLBACKID_CHAPTER_REFRESH,
                        MessageBoxResult.Yes.getValue());
                this.confirmCallBack(event);
            }
        }

    }


}
