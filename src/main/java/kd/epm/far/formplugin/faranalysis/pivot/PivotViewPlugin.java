/*
 * Drives a pivot-table analysis page and acts only when isCurPlugin reports the FAR application;
 * the platform event handlers below return at once otherwise. Toolbar and button clicks lead to
 * scheme actions (new, save, save-as, switch, edit, delete, move, export, refresh), most of which
 * open modal forms whose results come back through closedCallBack, keyed by action id. Loading a
 * scheme in treeClickNodeScheme picks a CM, EMR or default dataset-config path. Each path fetches
 * preview rows, caches dimension parameters under "DisF7Set" and hands the rows through
 * callBackPreviewPivotData to evtTreeClick, which builds the pivot model and sends it to the front
 * end. The page-cache flags CHANGESCHEME and CHANGEDATASET_OPERATE pass state between these steps
 * and are cleared at the end of openDataSetConfig.
 */
package kd.epm.far.formplugin.faranalysis.pivot;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetVarAndDim;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogParam;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.faranalysis.AnalysisDesignConstants;
import kd.epm.far.formplugin.faranalysis.pivot.dto.DataFormula;
import kd.epm.far.formplugin.faranalysis.pivot.dto.PivotModel;
import kd.epm.far.formplugin.faranalysis.pivot.uitls.PivotServiceHelper;
import kd.epm.far.formplugin.faranalysis.pivot.uitls.PivotTreeHelper;

/**
 * desc: 数据透视表
 *
 */
public class PivotViewPlugin extends AbsPivotViewPlugin {

    /**
     * Page-cache key for the dimension number map; propertyChanged drops it when the dataset
     * changes so that it is built again for the new dataset.
     */
    protected final static String DIMENSION_NUMBER_MAP_CACHE = "dimension_number_map_cache";
    private static final String BTN_REFRESH = "btn_refresh";
    private static final String BTN_SELECT = "btn_select";
    private static final String BTN_RESETPARAMS = "btn_resetparams";
    /**
     * Serves two roles: a page-cache key checked against "evtRefresh" when the preview closes, and
     * the custom-parameter key that tells the scheme form whether a new scheme is being created.
     */
    private static final String OPERATE_TYPE = "OPERATE_TYPE";
    private static final String CALL_BACK_PIVOT_SCHEME_LIST = "CALL_BACK_PIVOT_SCHEME_LIST";
    /**
     * Action id of the dataset preview form; its close carries no return data, so closedCallBack
     * handles it in the null branch.
     */
    private static final String DATASET_PREVIEW_PIVOT_CLOSE = "dataset_preview_pivot_close";
    private static final String CALL_BACK_PIVOT_SCHEME = "CALL_BACK_PIVOT_SCHEME";
    private static final String CALL_BACK_ADDNEW_PIVOT_SCHEME = "CALL_BACK_ADDNEW_PIVOT_SCHEME";

    @Override
    protected boolean isCurPlugin() {
        // Ties every guarded handler in this class to the FAR application type.
        return isFAR();
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        if(isNotCurPlugin()){
            return;
        }
        super.afterCreateNewData(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if (isNotCurPlugin()) { return; }
        // The base handler runs first for shared items, and the switch below then handles the keys
        // specific to this page.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // 新建方案
            case "btn_newscheme":
                openAddPivotScheme(true);
                break;
            // 保存
            case "btn_save":
                itemClickSave();
                break;
            // 保存新方案
            case "btn_savenew":
            // Both keys open the scheme form in save-as mode (isNewScheme false), so the current
            // panel state and dataset are carried into the new scheme.
            case "btn_saveas_cm":
                openAddPivotScheme(false);
                break;
            // 切换方案
            case "btn_select":
                openSchemeList();
                break;
            // 重置数据
            case "btn_clear":
                evtClear();
                break;
            // 方案编辑
            case "btn_info":
                openSchemeEdit();
                break;
            // 方案删除
            case "btn_del":
                showDelConfirm();
                break;
            // 方案移动
            case "btn_move":
                openMoveView();
                break;
            // 导出
            case "btn_export":
                exportPivotExcel();
                break;
            case BTN_REFRESH:
                // Refresh checks model, scheme and dataset before updating, the same checks the
                // parameter buttons use.
                itemClickUpdate();
                break;
            case BTN_RESETPARAMS:
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        if (isNotCurPlugin()) {
            return;
        }
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        // Only parameter-panel buttons go on. Each of them needs a valid model, scheme and
        // dataset, checked in that order, and the first failed check stops the click.
        if (!paramsButtons.contains(key)) {
            return;
        }
        if (!checkModel() || !checkScheme(true) || !checkDataSet(true)) {
            return;
        }
        switch (key) {
            case "btn_openparam":
                //展开参数
                collapseParamFlex(true);
                break;
            case "btn_collapseparam":
                //收起参数
                collapseParamFlex(false);
                break;
            case "btn_preview":
                //预览数据
                preViewDataSetTable();
                break;
            case "btn_update":
                //刷新数据
                evtUpdateData();
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if (isNotCurPlugin()) { return; }
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // 弹窗回调数据
        if (Objects.nonNull(returnData)) {
            switch (actionId) {
                // 切换方案
                case CALL_BACK_PIVOT_SCHEME_LIST:
                    // Here the returned data is a scheme id; treeClickCurScheme looks up its
                    // catalog and clicks that tree node.
                    treeClickCurScheme(returnData.toString());
                    break;
                // 另存为新方案
                case CALL_BACK_PIVOT_SCHEME:
                    // The tree is refreshed before the save so that the scheme just created by the
                    // dialog appears; the pivot is then saved under the returned scheme id.
                    refreshTreeView();
                    evtPivotSave(returnData.toString());
                    break;
                // 新建方案
                case CALL_BACK_ADDNEW_PIVOT_SCHEME:
                    getView().showSuccessNotification(
                            ResManager
                                    .loadKDString("方案保存成功。", "PivotViewPlugin_5", "epm-far-formplugin", new Object[0]));
                    refreshTreeView();
                    // A brand-new scheme has no pivot content yet, so the catalog is clicked
                    // instead of the new scheme.
                    treeClickCatalog();
                    break;
                // 编辑属性
                case "EDITINFOR_CALLBACK":
                    getView().showSuccessNotification(
                            ResManager
                                    .loadKDString("方案保存成功。", "PivotViewPlugin_5", "epm-far-formplugin", new Object[0]));
                    refreshTreeView();
                    getView().updateView("scheme");
                    break;
                // 移动
                case "MOVE_CALLBACK":
                    getView().showSuccessNotification(
                            ResManager
                                    .loadKDString("方案移动成功。", "PivotViewPlugin_12", "epm-far-formplugin", new Object[0]));
                    refreshTreeView();
                    getView().updateView("scheme");
                    break;
            }
        } else if (DATASET_PREVIEW_PIVOT_CLOSE.equals(actionId)) {
            // 数据集预览关闭后清除操作类型
            if (StringUtils.equals("evtRefresh", getPageCache().get(OPERATE_TYPE))) {
                getPageCache().remove(OPERATE_TYPE);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if (isNotCurPlugin()) { return; }
        super.beforeF7Select(evt);
        String key = evt.getProperty().getName();
        // For any field other than "model", an invalid model cancels the F7. The model field stays
        // selectable so the user can fix it.
        if (!StringUtils.equals("model", key)
                && !checkModel()) {
            evt.setCancel(true);
            return;
        }
        if (StringUtils.equals("dataset_basedata", key)) {
            refreshDataSetList(evt);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (isNotCurPlugin()) { return; }
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if ("dataset_basedata".equals(propertyName)) {
            // isEffective can stop the reload when the change should not trigger it.
            if (!isEffective()) {
                return;
            }
            // The cleared map and the CHANGEDATASET_OPERATE flag act together. evtTreeClick reads
            // the flag during openDataSetConfig to send PIVOT_CHANGE_DATASET, and the flag also
            // keeps the scheme field from being cleared; openDataSetConfig removes it at the end.
            getView().getPageCache().remove(DIMENSION_NUMBER_MAP_CACHE);
            getPageCache().put("CHANGEDATASET_OPERATE", "1");
            openDataSetConfig();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        if (isNotCurPlugin()) {
            return;
        }
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // "btn_delete" is the callback id that showDelConfirm registers.
        if ("btn_delete".equals(callBackId)) {
            // Only Yes goes on to delete; any other result aborts.
            if (evt.getResult() != MessageBoxResult.Yes) {
                return;
            }
            // The log parameter is built before the try so that finally writes the log whether
            // deletion succeeds or fails; a failure is recorded as FAILURE and rethrown.
            AnalysisOpLogParam logParam = getSCHEMESingleLogParam();
            logParam.buildOpName(OperationName.DELETE_SCHEME);
            try {
                // The scheme is deleted first, then its style-condition rows, matched by
                // pivotschemeid, so no conditions are left without a scheme.
                PivotServiceHelper.deleteScheme(getCurSchemeId(), getView(), true);
                // 删除方案对应的表样
                DeleteServiceHelper.delete("far_pivotstylecondi",
                        new QFilter("pivotschemeid", "in", getCurSchemeId()).toArray());
                refreshTreeView();
                // The flag is set before the catalog click. Node "0" under an empty parent is then
                // clicked and the page is initialised again, because the deleted scheme can no
                // longer be shown.
                getPageCache().put("TREECLICK_CATALOG_EVT", "1");
                treeClickCatalog();
                TreeView tv = getControl("catalog");
                tv.treeNodeClick("", "0");
                evtPageInit();
                logParam.buildOpResult(OperationResult.SUCCESS);
            } catch (Exception e) {
                logParam.buildOpResult(OperationResult.FAILURE);
                throw e;
            } finally {
                final AnalysisOpLogParam finalLog = logParam;
                AnalysisOpLogHelper.writeOperationLog(finalLog);
            }
        }
    }

    /**
     * Public refresh entry; it runs the same model, scheme and dataset checks as the parameter
     * buttons before updating data.
     */
    public void itemClickUpdate(){
        if (!checkModel() || !checkScheme(true) || !checkDataSet(true)) {
            return;
        }
        evtUpdateData();
    }

    @Override
    public void handlerView(){
        if(isNotCurPlugin()){return;}
        // In FAR the save-as and refresh buttons are hidden; save-as is still reachable through
        // "btn_savenew".
        getView().setVisible(false, "btn_saveas_cm");
        getView().setVisible(false,BTN_REFRESH );
    }

    /**
     * 页面初始化，仅分析时直接加载当前方案
     */
    @Override
    public void evtPageInit(){
        if(isNotCurPlugin()){return;}
        // Analysis-only mode loads the current scheme directly and skips the base initialisation.
        if(onlyAnalysis()){
            treeClickNodeScheme(getCurSchemeId().toString());
            return;
        }
        super.evtPageInit();
    }



    /**
     * 保存
     */
    private void itemClickSave() {
        // Here the order is model, then dataset, then scheme, so a missing dataset is reported
        // before a missing scheme.
        if (!checkModel() || !checkDataSet(true) || !checkScheme(true)) {
            return;
        }
        // If no tree node is current, the read-only check is skipped; a read-only node stops the
        // save.
        Map<String, Object> curTreeNode = PivotTreeHelper.getCurTreeNode(this);
        if (Objects.nonNull(curTreeNode)
                && checkOnlyRead(curTreeNode.get("id")
                .toString(), true)) {
            return;
        }
        // 把上一次点击的参数指标计算机行列信息都获取到
        sendMsgToF7Panel();
        evtPivotSave(String.valueOf(getCurSchemeId()));
    }

    /**
     * 新建方案
     * @param isNewScheme 是否需要创建新方案
     */
    private void openAddPivotScheme(Boolean isNewScheme) {
        if (!checkModel()) {
            return;
        }
        Map<String, Object> curTreeNode = PivotTreeHelper.getCurTreeNode(this);
        if (Objects.nonNull(curTreeNode)
                && checkOnlyRead(curTreeNode.get("id")
                .toString(), true)) {
            return;
        }
        // 把上一次点击的参数指标计算机行列信息都获取到
        if (!isNewScheme){
            sendMsgToF7Panel();
        }
        // 参数校验
        if (!isNewScheme && !checkDataSet(!isNewScheme)) {
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setParentPageId(getView().getPageId());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId("far_pivot_scheme");
        // The form gets the mode flag, the model, the parent catalog and the pop-dataset state.
        // schemeId is null for a new scheme, and datasetId is null when the dataset dropdown is
        // empty.
        fsp.setCustomParam(OPERATE_TYPE, isNewScheme);
        fsp.setCustomParam("modelId", getCurModelId());
        fsp.setCustomParam("parentid", PivotTreeHelper.getCatalogParentId(this));
        fsp.setCustomParam("popdataset", checkPopDataSet(false));
        fsp.setCustomParam("schemeId", isNewScheme ? null : getCurSchemeId().toString());
        // 根据下拉框是否有值判断数据集id
        fsp.setCustomParam("datasetId", Objects.isNull(getModel().getValue("dataset_basedata"))
                ? null : getCurDataSetId());
        // The callback id tells closedCallBack whether to just refresh and click the catalog (new)
        // or to refresh and save the pivot under the returned id (save-as).
        fsp.setCloseCallBack(new CloseCallBack(this, isNewScheme ? CALL_BACK_ADDNEW_PIVOT_SCHEME : CALL_BACK_PIVOT_SCHEME));
        getView().showForm(fsp);
    }


    /**
     * 切换方案
     */
    private void openSchemeList() {
        if (!checkModel() || !checkDataSet(true)) {
            return;
        }
        // The list form receives the model, dataset and, if one is selected, the scheme id; the
        // chosen id comes back under CALL_BACK_PIVOT_SCHEME_LIST.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setParentPageId(getView().getPageId());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId("far_pivotscheme_list");
        fsp.setCustomParam("modelId", ((DynamicObject) getModel().getValue("model")).getLong("id"));
        fsp.setCustomParam("datasetId", ((DynamicObject) getModel().getValue("dataset_basedata")).getLong("id"));
        // Scheme id is null when no scheme is selected, so the list opens with nothing
        // preselected.
        fsp.setCustomParam("schemeId", Objects.isNull(getModel().getValue("scheme")) ? null
                : Long.valueOf(((DynamicObject) getModel().getValue("scheme")).getLong("id")));
        fsp.setCloseCallBack(new CloseCallBack(this, CALL_BACK_PIVOT_SCHEME_LIST));
        getView().showForm(fsp);
    }

    /**
     * 编辑方案属性
     */
    private void openSchemeEdit() {
        // 方案校验
        if (!checkScheme(true)) {
            return;
        }
        // Read-only nodes cannot be edited; a missing current node skips this check.
        Map<String, Object> curTreeNode = PivotTreeHelper.getCurTreeNode(this);
        if (Objects.nonNull(curTreeNode)
                && checkOnlyRead(curTreeNode.get("id")
                .toString(), true)) {
            return;
        }
        Map<String, Object> params = new HashMap<>(16);
        params.put("modelId", getCurModelId());
        params.put("datasetId", getCurDataSetId());
        CloseCallBack closeCallBack = new CloseCallBack(this, "EDITINFOR_CALLBACK");
        // The scheme's primary key is read from the "scheme" field; EDITINFOR_CALLBACK refreshes
        // the tree and the scheme field when the editor closes.
        long pkId = ((DynamicObject) getModel().getValue("scheme")).getLong("id");
        PivotServiceHelper.editScheme(pkId, getView(), params, closeCallBack);
    }

    /**
     * 导出
     */
    protected void exportPivotExcel() {
        // The scheme's name becomes the export file name, and the export request goes to the front
        // end as EXPORT_PIVOT_TABLE.
        if (!checkScheme(true) || !checkDataSet(true)) {
            return;
        }
        Object value = getModel().getValue("scheme");
        DynamicObject dy = (DynamicObject) value;
        Map<String, Object> params = new HashMap<>(4);
        params.put("fileName", dy.getString("name"));
        evtToPivotTable(params, AnalysisDesignConstants.PropsDataType.EXPORT_PIVOT_TABLE);
    }


    /**
     * 移动
     */
    private void openMoveView() {
        if (!checkModel() || !checkScheme(true)) {
            return;
        }
        Map<String, Object> curTreeNode = PivotTreeHelper.getCurTreeNode(this);

        if (Objects.nonNull(curTreeNode)
                && checkOnlyRead(curTreeNode.get("id")
                .toString(), true)) {
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setParentPageId(getView().getPageId());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId("far_template_move");
        // The cached tree list is filtered down to "catalog" nodes, so the move form offers only
        // catalogs as targets. With an empty cache no list is passed.
        String treeListStr = getPageCache().get("treelist");
        if (StringUtils.isNotEmpty(treeListStr)) {
            List<Map<String, Object>> treeList = (List<Map<String, Object>>) SerializationUtils.fromJsonString(treeListStr, List.class);
            List<Map<String, Object>> newTreeList = treeList.stream().filter(v -> "catalog".equals(v.get("type"))).collect(Collectors.toList());
            fsp.setCustomParam("treelist", newTreeList);
        }
        fsp.setCustomParam("modelId", getCurModelId());
        fsp.setCustomParam("schemeId", getCurSchemeId());
        fsp.setCloseCallBack(new CloseCallBack(this, "MOVE_CALLBACK"));
        getView().showForm(fsp);
    }


    /**
     * 装载CM数据集参数
     */
    private void openCmDataSetConfig() {
        // CM path. The panel is collapsed first; if the model check fails, the method returns
        // before the try, so nothing is cached or previewed.
        collapseParamFlex(false);
        if (!checkModel()) {
            return;
        }
        DatasetDto dto = null;
        // 查询结果
        Object result = null;
        Map<String, List<Map<String, String>>> cmDimMap = getDimMap();
        // 算子提示
        String formalTipsStr = null;
        try {
            if (checkDataSet(false)) {
                resetPopDataSetStatus(false);
                if (onlyAnalysis()) {
                    try {
                        // In analysis-only mode, a null formula gives an empty DatasetDto. A build
                        // failure becomes a KDBizException, and the outer catch shows it as a tip.
                        DataFormula dataFormula = buildDataFormula(null);
                        dto = Objects.nonNull(dataFormula) ? dataFormula.getDatasetDto() : new DatasetDto();
                    } catch (Exception e) {
                        throw new KDBizException(ResManager.loadKDString("构建取数公式异常，请联系管理员。",
                                "PivotViewPlugin_18", "epm-far-formplugin", new Object[0]));
                    }
                } else {
                    // Otherwise the DTO is loaded by scheme id with a dataset id of 0L.
                    dto = PivotServiceHelper.getDataSetDto(getCurSchemeId(), 0L);
                }
                // 检查是否填写全数据集参数
                if (!onlyAnalysis() && !PivotServiceHelper.checkFillAllParams(dto, cmDimMap)) {
                    getView().showTipNotification(ResManager
                            .loadKDString("请先补全数据集参数。", "PivotViewPlugin_16", "epm-far-formplugin", new Object[0]));
                } else {
                    // 获取查询结果
                    result = PivotServiceHelper.getEnhanceRes(dto, cmDimMap, getAppType());
                    // 处理数据集参数异常
                    PivotServiceHelper.handleDtoParamException(dto);
                    DatasetUtil.buildDetails(dto);
                    formalTipsStr = dto.getDetails();
                }
            } else {
                // With no dataset selected, the pop-dataset status is reset with true.
                resetPopDataSetStatus(true);
            }
        } catch (Exception e) {
            getView().showTipNotification(e.getMessage());
        } finally {
            // 存拼装后的params
            getView().getPageCache().put("DisF7Set", toByteSerialized(cmDimMap));
            if (!onlyAnalysis()) {
                // 同时将参数面板展开
                collapseParamFlex(true);
                refreshF7Panel();
            }
            // 装载预览数据
            callBackPreviewPivotData(Objects.isNull(result) ? new ArrayList<>(12) : (List<Map>) result);
            // 算子提示
            updateFormalTips(formalTipsStr);
        }
    }


    /**
     * 装载EMR数据集参数
     */
    private void openEmrDataSetConfig() {
        // EMR path; it follows the same steps as the CM path, using the EMR dimension map.
        DatasetDto dto = null;
        // 查询结果
        Object result = null;
        collapseParamFlex(false);
        if (!checkModel()) {
            return;
        }
        String formalTipsStr = null;
        Map<String, List<Map<String, String>>> emrDimMap = getDimMap();
        try {
            if (checkDataSet(false)) {
                resetPopDataSetStatus(false);
                if (onlyAnalysis()) {
                    try {
                        DataFormula dataFormula = buildDataFormula(null);
                        dto = Objects.nonNull(dataFormula) ? dataFormula.getDatasetDto() : new DatasetDto();
                    } catch (Exception e) {
                        throw new KDBizException(ResManager.loadKDString("构建取数公式异常，请联系管理员。",
                                "PivotViewPlugin_18", "epm-far-formplugin", new Object[0]));
                    }
                } else {
                    dto = PivotServiceHelper.getDataSetDto(getCurSchemeId(), 0L);
                }
                // 检查是否填写全数据集参数
                if (!onlyAnalysis() && !PivotServiceHelper.checkFillAllParams(dto, emrDimMap)) {
                    getView().showTipNotification(ResManager
                            .loadKDString("请先补全数据集参数。", "PivotViewPlugin_16", "epm-far-formplugin", new Object[0]));
                } else {
                    // 获取查询结果
                    result = PivotServiceHelper.getEnhanceRes(dto, emrDimMap, getAppType());
                    // 处理数据集参数异常
                    PivotServiceHelper.handleDtoParamException(dto);
                    DatasetUtil.buildDetails(dto);
                    formalTipsStr = dto.getDetails();
                }
            } else {
                resetPopDataSetStatus(true);
            }
        } catch (Exception e) {
            // Any failure, including the wrapped formula error, is shown as a tip, and the finally
            // block still runs.
            getView().showTipNotification(e.getMessage());
        } finally {
            // 将参数信息放入pageCache中
            getView().getPageCache().put("DisF7Set", toByteSerialized(emrDimMap));
            if (!onlyAnalysis()) {
                collapseParamFlex(true);
                refreshF7Panel();
            }
            callBackPreviewPivotData(Objects.isNull(result) ? new ArrayList<>(12) : (List<Map>) result);
            updateFormalTips(formalTipsStr);

        }

    }

    /**
     * 装载普通的分析模型数据集参数
     */
    @Override
    protected void openDataSetConfig() {
        // Default path. If the model check fails, the method skips straight to the scheme-field
        // upkeep at the end.
        collapseParamFlex(false);
        if (checkModel()) {
            // 算子提示
            String formalTipsStr = "";
            if (checkDataSet(true)) {
                // 模型id +数据集 + 方案
                long modelId = getCurModelId();
                long dataSetId = getCurDataSetId();
                Long schemeId = getCurSchemeId();
                // The dataset DTO is resolved from the current scheme and dataset ids together.
                DatasetDto dataSetDto = PivotServiceHelper.getDataSetDto(schemeId, dataSetId);
                // 存模型id
                cacheModelId();
                // The old map is removed and rebuilt from the DTO, then stored as Base64 for later
                // steps.
                getView().getPageCache().remove("allDimMap");
                Map<String, Map<String, String>> allDimMap = PivotServiceHelper.getDimMap(getView(), dataSetDto);
                checkDimsMap(allDimMap);
                getView().getPageCache().put("allDimMap", SerializationUtils.serializeToBase64(allDimMap));
                //各维度最新成员编码
                Map<String, List<Map<String, String>>> dataParams = new HashMap<>(12);
                // This check picks the branch below: dimensional datasets use F7 parameters,
                // non-dimensional ones use dimension variables.
                boolean isNoDimensional = isNoDimensional(dataSetDto);
                // 当前透视表详情的单元格预览数据
                Object result = null;

                // 如果结构存在F7 那么显示参数面板
                try {
                    // In the dimensional branch the text-number cache is cleared. F7 dimensions in
                    // the expression open the panel and load default member values. Without them,
                    // dataParams stays an empty map and the panel depends on the extended model.
                    if (!isNoDimensional) {
                        getPageCache().remove("textnumberscache");
                        Map<String, Boolean> f7Dims = PivotServiceHelper.getF7Dims(dataSetDto.getExpression());
                        if (f7Dims != null && !f7Dims.isEmpty()) {
                            collapseParamFlex(true);
                            dataParams = PivotServiceHelper
                                    .getFarDefaultDimValue(modelId, dataSetId, this.getCurSchemeId(), allDimMap);
                        } else {
                            // 扩展模型取数 判断动态参数是否有值
                            Long extendModeLid = dataSetDto.getExtendsModelId();
                            if (LongUtil.isValidLong(extendModeLid)) {
                                DatasetVarAndDim datasetVarAndDim = DatasetServiceHelper.getExtendDataSetVarAndParam(dataSetDto);
                                List<String> curShortNumberList = datasetVarAndDim.getCurShortNumberList();
                                List<String> cursShortNumberList = datasetVarAndDim.getCursShortNumberList();
                                // Both short-number lists empty means there are no dynamic
                                // parameters, so the panel collapses; a single entry in either
                                // list keeps it open.
                                if (curShortNumberList.size() <= 0 && cursShortNumberList.size() <= 0) {
                                    collapseParamFlex(false);
                                } else {
                                    collapseParamFlex(true);
                                }
                            } else {
                                collapseParamFlex(false);
                            }
                        }
                        // DisF7Set is written only in the dimensional branch; the non-dimensional
                        // branch leaves the earlier cached value in place.
                        getView().getPageCache().put("DisF7Set", toByteSerialized(dataParams));
                    } else {
                        DatasetVarAndDim datasetVarAndDim = DatasetServiceHelper.getDimVars(dataSetDto);
                        List<String> curShortNumberList = datasetVarAndDim.getCurShortNumberList();
                        List<String> cursShortNumberList = datasetVarAndDim.getCursShortNumberList();
                        if (curShortNumberList.size() <= 0 && cursShortNumberList.size() <= 0) {
                            collapseParamFlex(false);
                        } else {
                            collapseParamFlex(true);
                        }
                    }

                    // 是否填写全数据集参数
                    if (!PivotServiceHelper.checkFillAllParams(dataSetDto, dataParams) && !isNoDimensional) {
                        callBackPreviewPivotData(new ArrayList<>(12));
                        getView().showTipNotification(ResManager
                                .loadKDString("请先补全数据集参数。", "PivotViewPlugin_16", "epm-far-formplugin", new Object[0]));
                    } else {
                        result = PivotServiceHelper.getEnhanceRes(dataSetDto, dataParams, getAppType());
                        DatasetUtil.buildDetails(dataSetDto);
                        formalTipsStr = dataSetDto.getDetails();
                        callBackPreviewPivotData((List<Map>) result);
                    }
                } catch (Exception e) {
                    // On error the dataset field is redrawn, the message is shown, and the preview
                    // is cleared with an empty list.
                    getView().updateView("dataset_basedata");
                    getView().showTipNotification(e.getMessage());
                    callBackPreviewPivotData(new ArrayList<>(12));
                } finally {
                    // The F7 panel is refreshed whether or not loading succeeded.
                    refreshF7Panel();
                    // 算子提示
                    updateFormalTips(formalTipsStr);
                }
            } else {
                // With no dataset, the preview is cleared with an empty list.
                callBackPreviewPivotData(new ArrayList<>(12));
            }
        }
        // 维护方案字段
        if (Objects.isNull(getPageCache().get("CHANGEDATASET_OPERATE"))
                && Objects.isNull(getPageCache().get("CHANGESCHEME"))) {
            if (!PivotTreeHelper.isSchemeNode(this)) {
                getModel().setValue("scheme", null);
            }
        }
        getPageCache().remove("CHANGESCHEME");
        getPageCache().remove("CHANGEDATASET_OPERATE");
    }

    /**
     * 方案删除弹窗
     */
    private void showDelConfirm() {
        // Deleting needs a scheme node and a valid scheme; otherwise the "choose a scheme" tip is
        // shown.
        if (!PivotTreeHelper.isSchemeNode(this) || !checkScheme(true)) {
            getView().showTipNotification(ResManager
                    .loadKDString("请选择要删除的方案。", "PivotSchemeListPlugin_6", "epm-far-formplugin", new Object[0]));
            return;
        }
        Map<String, Object> curTreeNode = PivotTreeHelper.getCurTreeNode(this);
        if (Objects.nonNull(curTreeNode)
                && checkOnlyRead(curTreeNode.get("id")
                .toString(), true)) {
            return;
        }
        // This callback id is the one confirmCallBack checks before it deletes.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("btn_delete");
        getView().showConfirm(ResManager
                        .loadKDString("确认要删除选中的方案吗？", "PivotSchemeListPlugin_5", "epm-far-formplugin", new Object[0]),
                MessageBoxOptions.YesNo, confirmCallBacks);

    }


    @Override
    public void callBackPreviewPivotData(List<Map> result) {
        // Every dataset-config path delivers its preview rows here; they go on to evtTreeClick.
        evtDataInit(result);
    }

    @Override
    public void treeClickNodeScheme(String schemeId) {
        // Default formula text is shown first; the config method called below replaces it if
        // dataset details are built.
        updateFormalTips(ResManager.loadKDString("当前数据集公式。", "PivotViewPlugin_14", "epm-far-formplugin", new Object[0]));
        // An id with no matching scheme does nothing beyond that tip update.
        boolean exists = QueryServiceHelper.exists("far_pivot_scheme",
                new QFilter[]{new QFilter("id", "=", LongUtil.toLong(schemeId))});
        if (exists) {
            // CHANGESCHEME stops openDataSetConfig from clearing the scheme field that is set just
            // after.
            getPageCache().put("CHANGESCHEME", "1");
            getModel().setValue("scheme", LongUtil.toLong(schemeId));
            loadDataSetModel(LongUtil.toLong(schemeId));
            Object pop = getModel().getValue("popdataset");
            // A missing or empty pop-dataset value resets the status with true.
            resetPopDataSetStatus(pop == null || StringUtils.isEmpty(pop.toString()));
            if (isCM()) {
                openCmDataSetConfig();
            } else if (isEMR()) {
                openEmrDataSetConfig();
            } else {
                // The default path clears the text-number cache before openDataSetConfig runs.
                getPageCache().remove("textnumberscache");
                openDataSetConfig();
            }
        }
    }

    /**
     * 用预览数据初始化透视表
     *
     * @param data 预览数据
     */
    private void evtDataInit(List<Map> data) {
        this.evtTreeClick(data);
    }

    /**
     * 平台树点击
     */
    public void evtTreeClick(List<Map> data) {
        if (!checkModel()) {
            return;
        }
        PivotModel pivotModel = null;
        // With no dataset selected, a model holding only the scheme id is built, so the front end
        // shows just the scheme content.
        if (!checkDataSet(false)) {
            // 数据集没选只加载方案内容
            pivotModel = new PivotModel(String.valueOf(this.getCurSchemeId()), null, null);
        } else {
            // 数据集选了 则使用预览数据
            pivotModel = getPivotModel(data);
        }
        // 将数据传递给前端 开始绘制透视表
        Map<String, Object> params = PivotServiceHelper.buildPivotModel(pivotModel);
        // 当前数据集id
        String dataSetId = String.valueOf(this.getCurDataSetId());
        // 记录当前是否使用了单张透视表中的弹出数据集
        if (checkPopDataSet(false)) {
            // 这里不能再得到当前数据集id 直接赋个值就行
            dataSetId = "1";
        }
        // CM场景这里不判断下拉框
        params.put("hasDataSet", isFAR() ? dataSetId : Long.valueOf(-1L));
        AnalysisDesignConstants.PropsDataType dataType = AnalysisDesignConstants.PropsDataType.PIVOT_TREECLICK_SCHEME;
        // 设置类型 如果是改了数据集 那么重新获取数据
        if (Objects.nonNull(getPageCache().get("CHANGEDATASET_OPERATE"))) {
            dataType = AnalysisDesignConstants.PropsDataType.PIVOT_CHANGE_DATASET;
        }
        this.evtToPivotTable(params, dataType);
    }


    /**
     * 数据集F7列表过滤
     *
     * @param evt F7选择事件
     */
    public void refreshDataSetList(BeforeF7SelectEvent evt) {
        // The dataset F7 list is limited by the filter below and sorted newest first.
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        QFilter filter = getDataSetFilter(getDMModelId());
        ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
        listFilterParameter.setFilter(filter);
        listFilterParameter.setOrderBy("createtime desc");
    }

    /**
     * 获取数据集的Filter
     */
    public QFilter getDataSetFilter(Long modelId) {
        // A null model id becomes 0L. The filter keeps datasets whose discmodel equals the model
        // and whose type is "2", then ANDs in the scope filter.
        QFilter filter = new QFilter("discmodel", "=",
                Objects.nonNull(modelId) ? modelId.longValue() : 0L);
        QFilter scopeFilter = new QFilter("scope","=","1");
        filter.and("type","=","2");
        // The scope filter starts as scope = "1" and is passed to the helper with the model, the
        // current user and the FAR application number before it is combined.
        DatasetServiceHelper.addDataSetF7Filter(scopeFilter, modelId, RequestContext.get().getCurrUserId(), ApplicationTypeEnum.FAR.getAppnum());
        return filter.and(scopeFilter);
    }

    /**
     * 通过方案id查询分类并点击
     *
     * @param schemeId 方案id
     */
    private void treeClickCurScheme(String schemeId) {
        // Empty ids are ignored; a non-numeric id makes Long.parseLong throw.
        if (StringUtils.isEmpty(schemeId)) {
            return;
        }
        DynamicObject dy = QueryServiceHelper
                .queryOne("far_pivot_scheme", "catalog", new QFilter[]{
                        new QFilter("id", "=", Long.parseLong(schemeId))});
        // The scheme's catalog is used as the parent node, so the tree click selects the scheme
        // inside its catalog.
        if (Objects.nonNull(dy)) {
            TreeView t = getControl("catalog");
            t.treeNodeClick(dy.getString("catalog"), schemeId);
        }

    }


    /**
     * 预览数据集效果
     */
    private void preViewDataSetTable() {
        // The latest panel parameters are gathered before the dataset result is fetched for
        // preview.
        sendMsgToF7Panel();
        getDataSetRes(true);
    }

    /**
     * 储存modelId
     *
     * @return 模型是否变化
     */
    private boolean cacheModelId() {
        String cacheModel = getView().getPageCache().get("cache_model");
        // The comparison is by string, so if "100" is cached and the current model id is 100, it
        // returns false and nothing is written; a different id overwrites the cache and returns
        // true.
        if (StringUtils.equals(cacheModel, String.valueOf(getCurModelId()))) {
            return false;
        }
        getView().getPageCache().put("cache_model", String.valueOf(getCurModelId()));
        return true;
    }
}
