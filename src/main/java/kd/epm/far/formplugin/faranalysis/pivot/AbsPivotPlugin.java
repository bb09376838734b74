/*
 * Base form plugin for a pivot analysis page that sets up the page and relays data and commands
 * between the server and a custom front-end report control. On page creation it resolves the model
 * id, writes it to the form and page cache, creates the catalog tree root, and sets the starting
 * visibility of the toolbar, parameter panel and dataset fields. Subclasses supply the model id,
 * dimension maps, scheme saving and view tweaks, and report through isCurPlugin() whether this
 * instance handles events. The lifecycle, permission, custom-event and message handlers return
 * early for a non-current plugin. Conditional-style add, edit, query, delete and reorder requests
 * arrive as custom events, are limited to the current scheme, and are answered through
 * evtToPivotTable.
 */
package kd.epm.far.formplugin.faranalysis.pivot;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.Tips;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Label;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.epm.epbs.formplugin.pageinteraction.CommandParam;
import kd.epm.epbs.formplugin.pageinteraction.MainPage;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.common.common.Tuple;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogParam;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.GlobalIdUtil;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;
import kd.epm.far.formplugin.common.usermemory.UserMemoryUtil;
import kd.epm.far.formplugin.faranalysis.AnalysisDesignConstants;
import kd.epm.far.formplugin.faranalysis.AnalysisServiceHelper;
import kd.epm.far.formplugin.faranalysis.pivot.dto.DataFormula;
import kd.epm.far.formplugin.faranalysis.pivot.dto.PivotModel;
import kd.epm.far.formplugin.faranalysis.pivot.dto.PivotStyleCondi;
import kd.epm.far.formplugin.faranalysis.pivot.uitls.PivotLogHelper;
import kd.epm.far.formplugin.faranalysis.pivot.uitls.PivotServiceHelper;
import kd.epm.far.formplugin.faranalysis.pivot.uitls.PivotTreeHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Desc 透视分析
 */
public abstract class AbsPivotPlugin extends AbstractBaseDMFormPlugin implements IPivot, MainPage{
    //app
    public static final String APPID = "far";
    /**
     * Form field key for the selected model; setModelId writes it, getCurModelId and checkModel
     * read it, and getModelSign returns it to the interface contract.
     */
    public static final String MODEL = "model";
	//模型基础参数
    public static final String MODEL_FLEX_AP = "flexpanelap1";
	public static final String DISCMODEL = "discmodel";
    // 工具条
    protected static final String CTL_TOOLBAR_AP = "toolbarap";
    // 报表控件
    protected static final String CTL_CUSTOMCONTROLAP = "customcontrolap";
    //数据集
    public static final String DATASET_BASEDATA = "dataset_basedata";
    /**
     * Form field key for the quick dataset; code here treats both null and an empty string in this
     * field as no quick dataset.
     */
    public static final String POP_DATASET = "popdataset";
    // 按钮
    protected static final String BTN_SAVE = "btn_save";
    protected static final String BTN_SAVENEW = "btn_savenew";
    protected static final String BTN_SAVEAS_CM = "btn_saveas_cm";
    protected static final String BTN_NEWSCHEME = "btn_newscheme";
    public static final String BTN_MOVE = "btn_move";
    public static final String BTN_CLEAR = "btn_clear";
    public static final String BTN_EXPORT = "btn_export";
    public static final String BTN_INFO = "btn_info";
    public static final String BTN_DEL = "btn_del";
    //单据参数
    public static final String SCHEME = "scheme";
	public static final String DataSetDto_Key = "DataSetDto";
	public static final String MODELID = "modelId";
	public static final String DATASETID = "datasetId";
	public static final String SCHEMEID = "schemeId";
    /**
     * Key name kept for sharing the model between plugins; it is not read or written by the code
     * here.
     */
    public static final String CACHE_MODEL = "cache_model";
    //左侧树结构
    public static final String FAR_PIVOT_CATALOG = "catalog";
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String NUMBER = "number";
	public static final String PARENT = "parent";
	public static final String PARENTID = "parentid";
	public static final String SEQUENCE = "sequence";
    //树结构
    public static final String TREE_LIST = "treelist";
    public static final String FOCUS_NODEID = "focusnodeid";
    public static final String TREEROOT = "TREEROOT";
    //树结构点击事件
    public static final String CATALOGNODE_CALLBACK = "CATALOGNODE_CALLBACK";
    //新增加快捷数据集
    protected static final String POPDATASET_CALLBACK = "POPDATASET_CALLBACK";
    //编辑属性、移动
    protected static final String EDITINFOR_CALLBACK = "EDITINFOR_CALLBACK";
    protected static final String MOVE_CALLBACK = "MOVE_CALLBACK";
	protected static final String TREECLICK_CATALOG_EVT = "TREECLICK_CATALOG_EVT";
    //树节点的按钮
    protected static final String BTN_UP = "btn_up";
    protected static final String BTN_DOWN = "btn_down";
    protected static final String BTN_ADDNEW = "btn_addnew";
    protected static final String BTN_MODIFY = "btn_modify";
    protected static final String BTN_DELETE = "btn_delete";
    protected static final String BTN_NEWPOP = "btn_newpop";
    protected static final String BTN_NEWPOP1 = "btn_newpop1";
    protected static final String BTN_EDITPOP = "btn_editpop";
    protected static final String BTN_DELPOP = "btn_delpop";
	//报表右项的参数按钮
	protected static final String BTN_REFRESH = "btn_refresh";
	protected static final String BTN_REFRESHLIST = "btn_refreshlist";
	protected static final String BTN_OPENPARAM = "btn_openparam";
	protected static final String BTN_COLLAPSEPARAM = "btn_collapseparam";
	protected static final String BTN_PREVIEW = "btn_preview";
	protected static final String BTN_UPDATE = "btn_update";
	//树节点控制弹窗标题等
    protected static final String DELETECATALOG_COMFIRM = "deletecatalog_comfirm";
    //缓存key
    public static final String ALL_DIM_MAP_CACHE = "allDimMap";
    //移动、删除节点时，判断选择节点是否有权限
    protected static final String ONLY_READNODES = "ONLY_READNODES";
    //切换方案
    public static final String CHANGESCHEME = "CHANGESCHEME";
    //修改数据集
    public static final String CHANGEDATASET_OPERATE = "CHANGEDATASET_OPERATE";
    /**
     * Key returned by getModelTypeSign for the interface contract.
     */
    public static final String MODEL_TYPE = "model_type";
    public static final String CLEAR_DATASET = "clear_dataset";
    /**
     * Page-cache key that dealMsg fills with serialized text-number information, either from the
     * "extend" entry of an F7 member reply or from a "gettextnumbers" reply.
     */
    public static final String TEXTNUMBERSCACHE = "textnumberscache";
	/**
	 * Catalog-tree and quick-dataset buttons: add, delete, modify, up, down, the two
	 * new-quick-dataset buttons, delete and edit quick dataset.
	 */
	protected Set<String> noControlButtons = new HashSet<String>(
			Arrays.asList(BTN_ADDNEW, BTN_DELETE, BTN_MODIFY, BTN_UP, BTN_DOWN, BTN_NEWPOP, BTN_NEWPOP1, BTN_DELPOP, BTN_EDITPOP));
	/**
	 * The four parameter-panel buttons: open, collapse, preview and update.
	 */
	protected Set<String> paramsButtons = new HashSet<String>(
			Arrays.asList(BTN_OPENPARAM, BTN_COLLAPSEPARAM, BTN_PREVIEW, BTN_UPDATE));

    /**
     * 是否为当前插件
     */
    protected abstract boolean isCurPlugin();

    /**
     * Custom show parameters a subclass exposes to the page; the base class does not call it.
     */
    protected abstract Object getShowCustomParams();

    /**
     * Supplies the model id that initModel writes through setModelId during afterCreateNewData.
     */
    protected abstract Long getPivotModelId();

    protected abstract Map<String, List<Map<String, String>>> getDimMap();

    /**
     * Builds a DataFormula from a dimension map shaped like the one getDimMap returns.
     */
    protected abstract DataFormula buildDataFormula(Map<String, List<Map<String, String>>> param);
    //切换方案
    protected abstract void treeClickNodeScheme(String currentSchemeId);
    //获取最新的DataSetDto
    protected abstract Object getDataSetRes(boolean savePage);

    /**
     * Subclass hook run last in afterCreateNewData and last in changeModelAndStatus, after
     * visibility has been reset.
     */
    protected abstract void evtPageInit();

    protected abstract  void evtUpdateData();

    /**
     * Subclass view hook; runs in afterCreateNewData and again at the end of every resetStatus
     * call, so on page creation it runs twice.
     */
    protected abstract void handlerView();

	/**
	 * Hides export by default and may be overridden. In afterCreateNewData, resetStatus(true) runs
	 * right after this and sets export to isFAR() ? false : false, so export stays hidden either
	 * way.
	 */
	protected void hiddenButtons(){
		this.getView()
				.setVisible(Boolean.FALSE, new String[] { BTN_EXPORT });
	};

    //保存分析方案
    protected abstract boolean saveDtoScheme(PivotModel model, Object fields, Object config);
    //获取属性
    protected abstract PivotModel getPivotModel(List<Map> fields);
    //获取数据集
    protected abstract void openDataSetConfig();

    /**
     * 对应插件不处理消息
     */
    protected boolean isNotCurPlugin() {
        // Inverse of isCurPlugin; used as the early-return guard at the top of each event handler.
        return !isCurPlugin();
    }


    @Override
    public void registerListener(EventObject e) {
        // When this plugin is not the current one, neither the base listeners nor the toolbar and
        // button listeners are registered.
        if (isNotCurPlugin()) {
            return;
        }
        super.registerListener(e);
        this.addItemClickListeners(CTL_TOOLBAR_AP);
        // Registers clicks for the tree, parameter-panel, quick-dataset and refresh-list buttons;
        // BTN_REFRESH is not in this list.
        this.addClickListeners(BTN_ADDNEW, BTN_DELETE, BTN_MODIFY, BTN_UP, BTN_DOWN, BTN_OPENPARAM, BTN_COLLAPSEPARAM, BTN_PREVIEW, BTN_UPDATE,  BTN_NEWPOP, BTN_NEWPOP1, BTN_EDITPOP, BTN_DELPOP, BTN_REFRESHLIST);
    }

    /**
     * 打开页面注册一些事件参数
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        if (isNotCurPlugin()) {
            return;
        }
        // The form show parameter gets the business app id before base initialization, so the base
        // class sees the right app.
        resetAppId();
        initModelHandler();
        super.afterCreateNewData(e);
        // initModel has to run before initNode, because initNode reads the MODEL field that
        // initModel fills; with the order swapped, getCurModelId would return 0 and no catalog
        // root would be created.
        initModel();
        initNode();
        handlerView();
        hiddenButtons();
        // Browse state: navigation and new-scheme visible, scheme-editing buttons hidden; see
        // resetStatus.
        resetStatus(true);
        // Starts with the parameter panel collapsed, so only the open button shows, unless
        // onlyAnalysis() hides all three.
        collapseParamFlex(false);
        // Starts with the add-quick-dataset button shown and the edit/delete quick-dataset buttons
        // hidden.
        resetPopDataSetStatus(true);
        evtPageInit();
    }

    @Override
    public String getModelSign() {
        return MODEL;
    }

    @Override
    public void checkPerm(String opkey, String entityId) {
        if (isNotCurPlugin()) {
            return;
        }
        // When isCM() or isEMR() is true the base permission check is skipped entirely; otherwise
        // it is delegated to the parent.
        if (isCM() || isEMR()) {
            return;
        } else {
            super.checkPerm(opkey, entityId);
        }
    }

    /**
     * 初始化模型
     */
    private void initModel() {
        // Reads the subclass-provided id; it may be null, which setModelId passes through to the
        // form field.
        Long modelId = getPivotModelId();
        //基本信息设置
        this.setModelId(modelId);
    }

    protected void setModelId(Long modelId) {
        // Writes the model field, caches the id under "dmmodelid" for other plugins on the page,
        // then stores it as user memory. String.valueOf on a null Long caches the text "null".
        getModel().setValue(MODEL, modelId);
        // 参数方案上下文id
        getPageCache().put("dmmodelid", String.valueOf(modelId));
        // 到此已经给其他插件提供了上下文  缓存一次 作为用户记忆
        cacheModelMemory(modelId);
    }

    /**
     * 是否只显示报表分析
     */
    protected boolean onlyAnalysis() {
        // Returns true only when the custom parameter "onlyAnalysis" exists and its text parses as
        // true, ignoring case. A missing value, "1" or "yes" all give false.
        Object onlyAnalysis = getView().getFormShowParameter().getCustomParam("onlyAnalysis");
        if (Objects.nonNull(onlyAnalysis) && Boolean.parseBoolean(onlyAnalysis.toString())) {
            return true;
        }
        return false;
    }

    @Override
    public AbstractFormPlugin getPivotPlugin() {
        return this;
    }

    @Override
    public String getModelTypeSign() {
        return MODEL_TYPE;
    }

    @Override
    public ApplicationTypeEnum getAppType() {
        // An empty business app id falls back to FAR; otherwise the enum is looked up by the app
        // id as its number.
        String bizAppId = getBizAppId();
        return StringUtils.isEmpty(bizAppId) ? ApplicationTypeEnum.FAR : ApplicationTypeEnum.getEnumByNumber(bizAppId);
    }

    protected void cacheModelMemory(Long modelId) {
        // Null and 0 ids are skipped, so an unset model never overwrites the stored user memory.
        if (Objects.isNull(modelId) || modelId == 0) {
            return;
        }
        ApplicationTypeEnum applicationType = getApplicationType();
        String appSign = applicationType.getOIndex();
        // The memory is keyed by user and by the OIndex of getApplicationType(), which is a
        // different call from getAppType().
        UserMemoryUtil.saveUserMemory(getUserId(), modelId, appSign);
    }

    /**
     * 初始化目录树
     */
    protected void initNode() {
        // getCurModelId returns 0 when no model is selected, so no catalog root is created until a
        // model exists.
        long modelId = getCurModelId();
        if (modelId == 0) {
            return;
        }
        PivotTreeHelper.addCatalogRoot(modelId, this.getModelEntity());
    }

    /**
     * Empty hook for previewed pivot data; subclasses override it to consume the result list.
     */
    public void callBackPreviewPivotData(List<Map> resultlist){
    };

    /**
     * 将数据存取到文件中转为传参到vue
     * @param dataJson
     * @return
     */
    protected static JSONObject convertVueToFile(JSONObject dataJson) {
        // Null input gives null, which SendToVue then passes on to the control unchanged.
        if (null == dataJson) {
            return null;
        }
        try {
            // A freshly generated global id is used as the file name, so each upload gets its own
            // temporary file.
            String fileName = String.valueOf(GlobalIdUtil.genGlobalLongId());
            // DisableCircularReferenceDetect makes fastjson write shared or repeated objects in
            // full instead of emitting $ref placeholders, which the front end would have to
            // resolve.
            ByteArrayInputStream byteIns = new ByteArrayInputStream(JSON
                    .toJSONString(dataJson, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8));
            // Uploads the JSON as a temporary ".json" file with 7200 as the lifetime argument,
            // then adds a ticket to the URL so the control can fetch it.
            String tempUrl = DisclosureFileHelper.uploadTempFile(byteIns, fileName, DisclosureFileHelper.getUrlPrefix(),
                    ".json", 7200);
            tempUrl = DisclosureFileHelper.addTicket(tempUrl);
            // The control gets a small envelope (dataType, t, i18n, ayncFileUrl) instead of the
            // full payload and loads the rest from the file.
            JSONObject dataObj = new JSONObject();
            dataObj.put("dataType", dataJson.getString("dataType"));
            dataObj.put("t", TimeServiceHelper.now());
            dataObj.put("i18n", AnalysisServiceHelper.getI18n());
            dataObj.put("ayncFileUrl", tempUrl);
            return dataObj;
        } catch (Exception ex) {
            // On any failure the original payload is returned, so the caller still sends the data
            // inline rather than nothing.
            logger.error("far convertVueToFile fail", ex);
            return dataJson;
        }
    }
	/**
	 * 从后台主动推送数据到vue
	 * @param datas
	 * @param evtName
	 */
	protected void evtToPivotTable(Map<String, Object> datas, AnalysisDesignConstants.PropsDataType evtName){
		// Synchronous variant: the payload is sent inline, with no temporary file.
		evtToPivotTable(datas, evtName, false);
	}

    /**
     * 从后台主动推送数据到vue
     * @param datas
     * @param evtName
     */
    protected void evtToPivotTable(Map<String, Object> datas, AnalysisDesignConstants.PropsDataType evtName, boolean isAync){
        // The header keys dataType, t and i18n are set first and the caller's entries are copied
        // after them. A datas entry named "t" would therefore replace the timestamp; a null map
        // sends just the header.
        JSONObject dataObj = new JSONObject();
        dataObj.put("dataType", evtName);
        dataObj.put("t",  TimeServiceHelper.now());
        dataObj.put("i18n",  AnalysisServiceHelper.getI18n());
        if (Objects.nonNull(datas)) {
            for (Map.Entry<String, Object> entry : datas.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                dataObj.put(key, value);
            }
        }
        // With isAync true the payload goes through a temporary file, and only the file URL
        // envelope reaches the control.
        if (isAync) {
            dataObj = convertVueToFile(dataObj);
        }
        SendToVue(dataObj);
    }

	public void evtPivotSave(String pivotId){
		// Tells the control which scheme was saved; "schemeId" is the same text as the SCHEMEID
		// constant.
		Map<String, Object> datas = new HashMap<>(4);
		datas.put("schemeId", pivotId);
		evtToPivotTable(datas, AnalysisDesignConstants.PropsDataType.DATA_PIVOTSCHEME_SAVE);
	}
	/**
	 * 向报表控件传值
	 */
	protected void SendToVue(Object data) {
        // All outgoing payloads go through this one custom control, so each front-end update comes
        // in through setData.
        CustomControl custom = getView().getControl(CTL_CUSTOMCONTROLAP);
        custom.setData(data);
    }

    /**
     * 判断节点权限
     */
    protected boolean checkOnlyRead(String nodeId, boolean showTip) {
        // ONLY_READNODES holds a serialized list of node ids the user may only read; when it is
        // absent or empty, every node counts as writable.
        String permS = getView().getPageCache().get(ONLY_READNODES);
        if (StringUtils.isNotEmpty(permS)) {
            //反序列化为list
            List<Long> noPermIds = deSerializedBytes(permS);
            // nodeId must be numeric text, since it is parsed with Long.parseLong before the
            // lookup; this happens only when the cache entry exists.
            if (noPermIds.contains(Long.parseLong(nodeId))) {
                if (showTip) {
                    getView().showTipNotification(ResManager.loadKDString("当前节点您仅有只读权限，不能进行此操作。", "AbsPivotPlugin_5", "epm-far-formplugin", new Object[0]));
                }
                // Returns true for a read-only node so the caller can abort the move or delete,
                // with an optional tip shown first.
                return true;
            }
        }
        return false;
    }

    protected void resetAppId(){
        // Copies the business app id onto the show parameter; afterCreateNewData calls it before
        // base initialization.
        getView().getFormShowParameter().setAppId(getBizAppId());
    }

    /**
     * 判断体系是否选择
     */
    public boolean checkModel() {
        //先校验模型
        if (Objects.isNull(getModel().getValue(MODEL))) {
            getView().showTipNotification(ResManager.loadKDString("请先选择体系", "AbstractBaseFormPlugin_5", "epm-far-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 检查数据集
     * @param showTip
     */
    public boolean checkDataSet(boolean showTip) {
        // Fails only when both sources are missing: the base dataset is null and the quick dataset
        // is null or empty text. Base null with quick "x" passes; base set with quick "" also
        // passes.
        if (Objects.isNull(getModel().getValue(DATASET_BASEDATA))
                && (Objects.isNull(getModel().getValue(POP_DATASET)) || StringUtils.isEmpty(getModel().getValue(POP_DATASET).toString()))) {
            if (showTip) {
                getView().showTipNotification(ResManager.loadKDString("请先选择或新增数据集。", "PivotViewPlugin_15", "epm-far-formplugin", new Object[0]));
            }
            return false;
        }
        return true;
    }

    /**
     * 检查快捷数据集是否选中
     */
    public boolean checkPopDataSet(boolean showTip) {
        // Passes only when the quick dataset has non-empty text; the base dataset is not
        // considered here.
        if (!Objects.isNull(getModel().getValue(POP_DATASET))
                && !StringUtils.isEmpty(getModel().getValue(POP_DATASET).toString())) {
            return true;
        }
        if (showTip) {
            getView().showTipNotification(ResManager.loadKDString("请先选择或新增数据集。", "PivotViewPlugin_15", "epm-far-formplugin", new Object[0]));
        }
        return false;
    }

    /**
     * Requires a scheme in the SCHEME field; the tip is optional so silent checks can be made.
     */
    public boolean checkScheme(boolean showTip) {
        //校验分析方案
        if (Objects.isNull(getModel().getValue(SCHEME))) {
            if (showTip) {
                getView().showTipNotification(ResManager.loadKDString("请先选择分析方案。", "PivotViewPlugin_1", "epm-far-formplugin", new Object[0]));
            }
            return false;
        }
        return true;
    }

    /**
     * 检查维度成员信息
     */
    public void checkDimsMap(Object allStr) {
        // Raises a business exception instead of returning false, which interrupts the current
        // request when dimension data is missing.
        if (Objects.isNull(allStr)) {
            throw new KDBizException(ResManager.loadKDString("查询不到当前体系的维度信息。", "DataSetPreviewPlugin_3", "epm-far-formplugin", new Object[0]));
        }
    }

    /**
     * 工具栏方案显示隐藏
     *
     * @param flag 编辑页隐藏false
     */
    protected void resetStatus(boolean flag) {
        //体系导航
        getView().setVisible(flag, new String[]{"load"});
        //创建新方案按钮
        getView().setVisible(flag, new String[]{BTN_NEWSCHEME});
        //保存、默认、移动等按钮
        getView().setVisible(!flag, new String[]{BTN_SAVE, BTN_INFO, BTN_MOVE, BTN_CLEAR, BTN_DEL});
        //参数栏显示
        getView().setVisible((!isCM() && !isEMR()) || !onlyAnalysis() ? !flag : false, new String[]{"paramsflex"});
        //数据集
        getView().setVisible((!isCM() && !isEMR()) ? !flag : false, new String[]{DATASET_BASEDATA});
        //导出
        getView().setVisible(isFAR() ? !flag : false, new String[]{BTN_EXPORT});
        // Runs last so the subclass view hook can override the defaults set above. Because the
        // ternary binds loosest, paramsflex gets !flag whenever onlyAnalysis() is false, whatever
        // isCM() or isEMR() returns.
        handlerView();
    }

    /**
     * 清除数据集、方案
     */
    protected void clearDatasetAndScheme() {
        // Clears the base dataset and the scheme only; the model and the quick dataset are left as
        // they are.
        getModel().setValue(DATASET_BASEDATA, null);
        getModel().setValue(SCHEME, null);
    }

    /**
     * 收起参数栏
     * @param visiable
     */
    public void collapseParamFlex(boolean visiable) {
        // 收起参数栏
        getView().setVisible(onlyAnalysis() ? false : visiable, new String[]{"paramflex"});
        // 收起+
        getView().setVisible(onlyAnalysis() ? false : visiable, new String[]{BTN_COLLAPSEPARAM});
        // 收起-
        getView().setVisible(onlyAnalysis() ? false : !visiable, new String[]{BTN_OPENPARAM});
    }

    /**
     * Returns 0 instead of null when no model is selected, and callers treat 0 as "none".
     */
    public Long getCurModelId() {
        return Objects.nonNull(getModel().getValue(MODEL)) ? ((DynamicObject) getModel().getValue(MODEL)).getLong("id") : 0L;
    }

    /**
     * Same 0-when-empty rule for the base dataset field.
     */
    public Long getCurDataSetId() {
        return Objects.nonNull(getModel().getValue(DATASET_BASEDATA)) ? ((DynamicObject) getModel().getValue(DATASET_BASEDATA)).getLong("id") : 0L;
    }

    /**
     * Same 0-when-empty rule for the scheme; the style-condition queries then filter on scheme id
     * 0.
     */
    public Long getCurSchemeId() {
        return Objects.nonNull(getModel().getValue(SCHEME)) ? ((DynamicObject) getModel().getValue(SCHEME)).getLong("id") : 0L;
    }

    /**
     * 切换体系后重置页面状态
     */
    protected void changeModelAndStatus() {
		// Marks a catalog click in the page cache first, then returns the page to browse state,
		// clears dataset and scheme, collapses the parameter panel and runs the page-init hook, in
		// that order.
		getPageCache().put(TREECLICK_CATALOG_EVT, "1");
		resetStatus(true);
        clearDatasetAndScheme();
        collapseParamFlex(false);
        evtPageInit();
    }

    /**
     * 更新表单页面小灰字 显隐藏
     */
    public void updateFormalTips(String tipTxt) {
        // Adds a tooltip to the "formal" label. Null or empty text shows the localized "formula
        // not supported for this dataset" message, and updateView then pushes the change to the
        // client.
        Label formalTip = getView().getControl("formal");
        Tips tips = new Tips();
        tips.setContent(StringUtils.isNotEmpty(tipTxt) ? new LocaleString(tipTxt) : new LocaleString(ResManager.loadKDString("该数据集暂不支持显示公式。", "AbsPivotPlugin_16", "epm-far-formplugin", new Object[0])));
        tips.setType("text");
        formalTip.addTips(tips);
        getView().updateView();
    }

    /**
     * 初始化快捷数据集按钮
     */
    public void resetPopDataSetStatus(boolean flag) {
        // 新增快捷数据集
        getView().setVisible(flag, new String[]{BTN_NEWPOP});
        // 删除、编辑快捷数据集
        getView().setVisible(!flag, new String[]{BTN_DELPOP, BTN_EDITPOP});
        // 重置数据集显示
        resetDataSetVisible();
    }

    /**
     * 设置数据集显示
     */
    public void resetDataSetVisible() {
        //只有FAR显示数据集
        if(isFAR()){
            // Outside FAR both the base dataset and the second new-quick-dataset button are
            // hidden, and the quick dataset field keeps whatever visibility it has.
            Object pop = getModel().getValue(POP_DATASET);
            // popdataset 有值时显示快捷数据集，否则显示基础数据集
            boolean hasPop = pop != null && !StringUtils.isEmpty(pop.toString());
            // Exactly one dataset source is visible: quick text "abc" shows the quick dataset and
            // hides the base field and new button; null or "" shows the base field and button
            // instead.
            getView().setVisible(hasPop, new String[]{POP_DATASET});
            getView().setVisible(!hasPop, new String[]{DATASET_BASEDATA, BTN_NEWPOP1});
        }else{
            // Non-FAR apps never see the base dataset selector.
            getView().setVisible(false, new String[]{DATASET_BASEDATA, BTN_NEWPOP1});
        }
    }

    //自定义事件（条件样式的保存、查询、删除、修改）
    @Override
    public void customEvent(CustomEventArgs evt) {
        if (isNotCurPlugin()) {
            return;
        }
        // Dispatches the four conditional-style events by name; any other event name is ignored.
        String eventName = evt.getEventName();
        String eventArgs = evt.getEventArgs();
		if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_PIVOT_STYLE_CONDI_SAVE.toString())) {
            saveCondiStyle(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_PIVOT_STYLE_CONDI_QUERY_ALL.toString())) {
            pivotStyleCondiQuery();
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_PIVOT_STYLE_CONDI_DELETE.toString())) {
            deleteCondiStyle(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_PIVOT_STYLE_CONDI_MODIFY.toString())) {
            modifyCondiStyle(eventArgs);
        }
    }

    /**
     * 保存修改
     */
    public Tuple<String, OperationResult, Long> saveScheme(String eventArgs) {
        // Default result text is the save-failure message, which is returned when eventArgs is
        // null.
        String tips = ResManager.loadKDString("方案保存失败。", "PivotViewPlugin_6", "epm-far-formplugin", new Object[0]);
        if (Objects.nonNull(eventArgs)) {
            // eventArgs must be a JSON object whose "PivotModel" key (the class's simple name)
            // holds the model; a missing key fails inside this parse.
            PivotModel pivotModel = JSONObject
                    .parseObject(JSONObject.parseObject(eventArgs).getJSONObject(PivotModel.class.getSimpleName()).toJSONString(), PivotModel.class);
            //为空或者查询不到原数据
            if (Objects.isNull(pivotModel) || Objects.isNull(pivotModel.getId()) || !QueryServiceHelper.exists("far_pivot_scheme", LongUtil.toLong(pivotModel.getId()))) {
                tips = ResManager.loadKDString("透视方案不存在或已被删除。", "PivotViewPlugin_4", "epm-far-formplugin", new Object[0]);
                return new Tuple<String, OperationResult, Long>(tips, OperationResult.FAILURE, 0L);
            }
            // The model id is text and is turned into a Long here; fields and config are passed to
            // the subclass save as JSON strings.
            Long schemeId = Long.valueOf(pivotModel.getId());
            boolean saveFlag = saveDtoScheme(pivotModel, JSONObject.toJSONString(pivotModel.getFields()),
                    JSONObject.toJSONString(pivotModel.getConfig()));
            //写入操作日志
            DynamicObject scheme = QueryServiceHelper.queryOne("far_pivot_scheme", "number,name", new QFilter[]{new QFilter("id", "=", LongUtil.toLong(pivotModel.getId()))});
            // The log uses the saved scheme's number and name when the query finds it, and
            // otherwise falls back to the scheme currently on the form.
            AnalysisOpLogParam logParam = Objects.isNull(scheme) ? getSCHEMESingleLogParam() : getSCHEMESingleLogParam(scheme);
            if (saveFlag) {
                logParam.buildOpResult(OperationResult.SUCCESS);
                tips = ResManager.loadKDString("方案保存成功。", "PivotViewPlugin_5", "epm-far-formplugin", new Object[0]);
            } else {
                logParam.buildOpResult(OperationResult.FAILURE);
                tips = ResManager.loadKDString("方案保存失败。", "PivotViewPlugin_6", "epm-far-formplugin", new Object[0]);
            }
            // Saving the scheme open on the form is logged as save; any other id, as happens with
            // save-as, is logged as save-as.
            if (Objects.equals(pivotModel.getId(), ((DynamicObject) getModel().getValue(SCHEME)).getString("id"))) {
                logParam.buildOpName(OperationName.SCHEME_SAVE);
            } else {
                logParam.buildOpName(OperationName.SCHEME_SAVE_AS);
            }
            AnalysisOpLogHelper.writeOperationLog(logParam);
            // The tuple holds the message, the result and the scheme id, so the caller can refresh
            // or select the saved scheme.
            return new Tuple<String, OperationResult, Long>(tips, saveFlag ? OperationResult.SUCCESS : OperationResult.FAILURE, schemeId);
        }
        return new Tuple<String, OperationResult, Long>(tips, OperationResult.FAILURE, 0L);
    }

    /**
     * 新增或修改条件样式
     */
    public void saveCondiStyle(String eventArgs) {
        //处理json对象
        JSONObject joEventArgs = JSONObject.parseObject(eventArgs);
        // openTarget "add" creates a new style condition for the current user; "edit" loads the
        // existing one by id.
        String openTarget = joEventArgs.getString("openTarget");
        JSONObject joData = joEventArgs.getJSONObject("data");
        String id = joData.getString("id");
        String name = joData.getString("name");
        String scopes = joData.getString("scopes");
        String styles = joData.getString("styles");
        String headers = joData.getString("headers");
        String typeCell = joData.getString("typeCell");
        String typeHeader = joData.getString("typeHeader");
        String index = joData.getString("index");
        String enabled = joData.getString("enabled");
        long schemeId = getCurSchemeId();
        DynamicObject obj = new DynamicObject();
        if ("add".equals(openTarget)) {
            obj = BusinessDataServiceHelper.newDynamicObject("far_pivotstylecondi");
            obj.set("creatorid_id", RequestContext.get().getCurrUserId());
        } else if ("edit".equals(openTarget)) {
            obj = BusinessDataServiceHelper.loadSingle(id, "far_pivotstylecondi");
            // An edit fails when the record is gone or belongs to another scheme, and the control
            // then gets a QUERY_ONE message with no payload.
            if (obj == null || !isOfScheme(obj, schemeId)) {
                evtToPivotTable(null, AnalysisDesignConstants.PropsDataType.DATA_PIVOT_STYLE_CONDI_QUERY_ONE);
                return;
            }
        }
        obj.set("name", name);
        obj.set("scopes", scopes);
        obj.set("styles", styles);
        obj.set("headers", headers);
        obj.set("celltype", typeCell);
        obj.set("headertype", typeHeader);
        // The scheme is always reset to the current one, so a request cannot move a condition to
        // another scheme.
        obj.set("pivotschemeid", schemeId);
        obj.set("index", index);
        obj.set("isenabled", enabled);
        Map<String, Object> stringObjectMap = null;
        Object[] o;
        // Save exceptions are swallowed; o becomes null and the control receives an empty
        // QUERY_ONE reply.
        try {
            o = SaveServiceHelper.save(new DynamicObject[]{obj});
        }catch (Exception e){
            o = null;
        }
        if (o != null && o.length > 0){
            DynamicObject dynamicObject = (DynamicObject) o[0];
            Date createTimeDate = (Date) dynamicObject.get("createtime");
            Date modifyTimeDate = (Date) dynamicObject.get("modifytime");
            // Times are formatted with the platform's date-time pattern before they are sent to
            // the front end.
            SimpleDateFormat dateFormat = new SimpleDateFormat(TimeServiceHelper.getDateTimeFormatString());
            String createTimmStr = dateFormat.format(createTimeDate);
            String modifyTimeStr = dateFormat.format(modifyTimeDate);

            long createUserId = dynamicObject.getLong("creatorid_id");
            long modifyUserId = dynamicObject.getLong("modifierid_id");

            String createUserName = "";
            String modifyUserName = "";
            // A user id of 0 leaves the name blank instead of looking up a user.
            if (createUserId != 0) {
                Map<String, Object> createUserInfoByID = UserServiceHelper.getUserInfoByID(createUserId);
                createUserName = String.valueOf(createUserInfoByID.get("name"));
            }

            if (modifyUserId != 0) {
                Map<String, Object> modifyUserInfoByID = UserServiceHelper.getUserInfoByID(modifyUserId);
                modifyUserName = String.valueOf(modifyUserInfoByID.get("name"));
            }

            PivotStyleCondi pivotStyleCondi = new PivotStyleCondi();
            pivotStyleCondi.setId(dynamicObject.get("id").toString());
            pivotStyleCondi.setPivotSchemeId(dynamicObject.get("pivotschemeid").toString());
            pivotStyleCondi.setName(dynamicObject.get("name").toString());
            pivotStyleCondi.setScopes(dynamicObject.get("scopes").toString());
            pivotStyleCondi.setStyles(dynamicObject.get("styles").toString());
            pivotStyleCondi.setHeaders(dynamicObject.get("headers").toString());
            pivotStyleCondi.setTypeCell(dynamicObject.get("celltype").toString());
            pivotStyleCondi.setTypeHeader(dynamicObject.get("headertype").toString());
            pivotStyleCondi.setIndex(dynamicObject.get("index").toString());
            pivotStyleCondi.setEnabled(dynamicObject.get("isenabled").toString());
            pivotStyleCondi.setCreateUser(createUserName);
            pivotStyleCondi.setCreateTime(createTimmStr);
            pivotStyleCondi.setModifyUser(modifyUserName);
            pivotStyleCondi.setModifyTime(modifyTimeStr);
            // Converts the saved record into the map the control expects for a single-condition
            // reply.
            stringObjectMap = PivotServiceHelper.buildReturnObject(pivotStyleCondi);
        }
        evtToPivotTable(stringObjectMap, AnalysisDesignConstants.PropsDataType.DATA_PIVOT_STYLE_CONDI_QUERY_ONE);
    }

    /**
     * 加载全部条件样式
     */
    public void pivotStyleCondiQuery() {
        //根据分析方案，加载全部条件样式
        QFilter[] filters = {new QFilter("pivotschemeid", "=", getCurSchemeId())};
        // Loads every condition of the current scheme; with no scheme selected the filter is on id
        // 0.
        Collection<DynamicObject> values = BusinessDataServiceHelper.loadFromCache("far_pivotstylecondi", filters).values();

        //PivotStyleCondi 列表
        List<PivotStyleCondi> pivotStyleCondiList = new ArrayList<>(10);
        for (DynamicObject dynamicObject : values) {
            pivotStyleCondiList.add(PivotServiceHelper.buildStyleCondi(dynamicObject));
        }
        Map<String, Object> pivotStyleCondiListMap = new HashMap<>();
        pivotStyleCondiListMap.put("pivotStyleCondiList", pivotStyleCondiList);
        evtToPivotTable(pivotStyleCondiListMap, AnalysisDesignConstants.PropsDataType.DATA_PIVOT_STYLE_CONDI_QUERY_ALL);
    }

    /**
     * 删除条件样式
     */
    public void deleteCondiStyle(String eventArgs) {
        //处理json对象
        JSONObject joEventArgs = JSONObject.parseObject(eventArgs);
        // Each element of "data" must be a numeric string, because it is cast to String and parsed
        // before the try block.
        JSONArray jaData = joEventArgs.getJSONArray("data");
        List<Long> ids = new ArrayList<>(10);
        for (Object o : jaData.toArray()) {
            ids.add(Long.parseLong((String) o));
        }

        // The scheme filter restricts deletion to the current scheme; ids from other schemes
        // simply match nothing.
        QFilter[] qFilters = {new QFilter("id", "in", ids), new QFilter("pivotschemeid", "=", getCurSchemeId())};

        boolean res;
        try {
            // Success means only that no exception occurred; zero matching rows still reports
            // isSuccess true.
            DeleteServiceHelper.delete("far_pivotstylecondi", qFilters);
            res = true;
        } catch (Exception e) {
            res = false;
        }
        Map<String, Object> resMap = new HashMap<>();
        resMap.put("isSuccess", res);
        evtToPivotTable(resMap, AnalysisDesignConstants.PropsDataType.DATA_PIVOT_STYLE_CONDI_DELETE);
    }

    /**
     * 保存条件样式顺序修改使用
     */
    public void modifyCondiStyle(String eventArgs) {
        //处理json对象
        JSONObject joEventArgs = JSONObject.parseObject(eventArgs);
        // propName\propValue\propType\id
        JSONArray jaData = joEventArgs.getJSONArray("data");
        // "ids" holds the condition ids as text; each is parsed to long before loading.
        JSONArray jaIds = joEventArgs.getJSONArray("ids");
        JSONArray longIdsArray = new JSONArray();
        for (int i = 0; i < jaIds.size(); i++) {
            long idLong = Long.parseLong(jaIds.getString(i));
            longIdsArray.add(idLong);
        }

        boolean res;
        try {
            long schemeId = getCurSchemeId();
            // Loads the listed conditions; an id that is not found just yields fewer objects.
            DynamicObject[] dys = BusinessDataServiceHelper.load(longIdsArray.toArray(), EntityMetadataCache.getDataEntityType("far_pivotstylecondi"));
            List<DynamicObject> schemeDys = new ArrayList<>(dys.length);
            for (DynamicObject dy : dys) {
                // Conditions of other schemes are skipped, and only those of the current scheme
                // are saved.
                if (!isOfScheme(dy, schemeId)) {
                    continue;
                }
                schemeDys.add(dy);
                for (Object objData : jaData) {
                    JSONObject joData = (JSONObject) objData;
                    // Applies every change whose id matches this condition, except any change to
                    // pivotschemeid. Example: {id:"5", propName:"index", propValue:"2",
                    // propType:"Int"} sets index to Integer 2 on condition 5.
                    if (joData.getLong("id") == dy.getLong("id") && !"pivotschemeid".equalsIgnoreCase(joData.getString("propName"))) {
                        Object propValue = new Object();
                        // Only "Long" and "Int" property types, compared without case, are
                        // converted from the text value.
                        if (joData.getString("propType").equalsIgnoreCase("Long")) {
                            propValue = Long.valueOf(joData.getString("propValue"));
                        } else if (joData.getString("propType").equalsIgnoreCase("Int")) {
                            propValue = Integer.valueOf(joData.getString("propValue"));
                        }
                        dy.set(joData.getString("propName"), propValue);
                    }
                }
            }
            SaveServiceHelper.save(schemeDys.toArray(new DynamicObject[0]));
            // Any exception during parsing, loading or saving reports isSuccess false to the
            // control.
            res = true;
        } catch (Exception e) {
            res = false;
        }

        Map<String, Object> resMap = new HashMap<>();
        resMap.put("isSuccess", res);
        evtToPivotTable(resMap, AnalysisDesignConstants.PropsDataType.DATA_PIVOT_STYLE_CONDI_MODIFY);
    }

    private static boolean isOfScheme(DynamicObject condi, long schemeId) {
        // Compares the text forms, so a stored value of 123 or "123" both match scheme id 123.
        return String.valueOf(schemeId).equals(String.valueOf(condi.get("pivotschemeid")));
    }

    /**
     * 根据方案获取单据操作日志对象
     */
    protected AnalysisOpLogParam getSCHEMESingleLogParam() {
        // Builds the log parameter from the scheme currently on the form.
        DynamicObject scheme = (DynamicObject) getModel().getValue(SCHEME);
        return getSCHEMESingleLogParam(scheme);
    }

    /**
     * 根据方案获取单据操作日志对象
     */
    protected AnalysisOpLogParam getSCHEMESingleLogParam(DynamicObject scheme) {
        // Delegates to PivotLogHelper with this plugin's app type, so the log records the right
        // application.
        return PivotLogHelper.getSchemeSingleLogParam(scheme, getAppType(), this);
    }

	/**
	 * 由 DMM回调 自定义维度
	 */
	public void dealMsg(CommandParam com) {
        if (isNotCurPlugin()) {
            return;
        }
		String operation = com.getOperation();
		List<Object> param = com.getParam();
		// For "getF7Member", param[0] is a map from dimension to member rows; nothing is cached
		// when param is empty.
		if (StringUtils.equals("getF7Member", operation)) {
			if (CollectionUtils.isNotEmpty(param)) {
				Map<String, List<Map<String, String>>> dims = (Map<String, List<Map<String, String>>>) param.get(0);
				if(dims.containsKey("extend")) {
					// The "extend" entry is removed before caching, so dimsMember holds only real
					// dimensions; its first row goes to TEXTNUMBERSCACHE.
					List<Map<String, String>> extend = dims.remove("extend");
					getPageCache().put(TEXTNUMBERSCACHE, toByteSerialized(extend.get(0)));
				}
				getView().getPageCache().put("dimsMember", toByteSerialized(dims));
			}
		} else if(StringUtils.equals("gettextnumbers", operation)) {
			// For "gettextnumbers", param[0] is the text-number map and replaces the cached value
			// directly; unlike the F7 branch there is no empty-parameter check.
			Map<String, String> textInfos = (Map<String, String>) param.get(0);
			getView().getPageCache().put(TEXTNUMBERSCACHE, toByteSerialized(textInfos));
		}
	}
}
