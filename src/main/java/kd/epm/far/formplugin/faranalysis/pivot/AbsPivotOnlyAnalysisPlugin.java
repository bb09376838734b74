/*
 * Runs a pivot view that is used only for ad-hoc analysis and takes its commands as messages from
 * a parent page. dealMsg routes each operation name to initView, queryScheme, saveScheme or
 * deleteSchemes. queryScheme caches its parameter map in the page cache, and getShowCustomParams,
 * getDimMap and openDataSetConfig read dimMap and schemeId back from there, so those depend on a
 * query having cached them first. Rows are fetched through the dataset that the subclass's
 * buildDataFormula describes. They are then wrapped in a PivotModel, given the fields and config
 * of the bound far_pivot_scheme record, and pushed to the pivot table. Save results go back to the
 * parent through sendToParent.
 */
package kd.epm.far.formplugin.faranalysis.pivot;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.formplugin.pageinteraction.CommandParam;
import kd.epm.epbs.formplugin.pageinteraction.MainPage;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.common.common.Tuple;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogParam;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.faranalysis.AnalysisDesignConstants;
import kd.epm.far.formplugin.faranalysis.pivot.dto.ColsField;
import kd.epm.far.formplugin.faranalysis.pivot.dto.DataFormula;
import kd.epm.far.formplugin.faranalysis.pivot.dto.PivotModel;
import kd.epm.far.formplugin.faranalysis.pivot.uitls.PivotMessageHelper;
import kd.epm.far.formplugin.faranalysis.pivot.uitls.PivotServiceHelper;
import kd.epm.far.formplugin.faranalysis.pivot.uitls.PivotTreeHelper;

public abstract class AbsPivotOnlyAnalysisPlugin extends AbsPivotPlugin {

    /**
     * Operation names that dealMsg matches; a message with any other operation is ignored.
     */
    private static final String INIT_VIEW = "initView";


    private static final String QUERY_SCHEME = "queryScheme";

    private static final String SAVE_SCHEME = "saveScheme";

    private static final String DELETE_SCHEMES = "deleteSchemes";

    /**
     * Action ids read from saveScheme parameters: addscheme always creates a new scheme, and
     * saveasscheme clones an existing one.
     */
    private static final String ACTION_ADD_SCHEME = "addscheme";

    private static final String ACTION_SAVE_AS_SCHEME = "saveasscheme";


    /**
     * Implemented by subclasses to send a result map to the parent page. It is called after an
     * add, after a save with clearSetting set, and after a pivot save event.
     */
    protected abstract void sendToParent(Map<String, Object> param);

    protected void initView(Map<String, Object> params) {
        // The init message carries the id under the key model, while the other messages use
        // modelId.
        Long modelId = (Long) params.get("model");
        setModelId(modelId);
    }

    protected void queryScheme(Map<String, Object> params) {
        Long modelId = (Long) params.get("modelId");
        setModelId(modelId);
        // The whole map is cached so that getShowCustomParams, getDimMap and the subclass's
        // buildDataFormula can read dimMap and schemeId later.
        saveParamsToCache(params);
        Boolean clearSetting = (Boolean) params.get("clearSetting");
        Long schemeId = LongUtil.toLong(params.get("schemeId"));
        getModel().setValue("scheme", schemeId);
        // clearSetting is unboxed here, so the message must carry it. True reloads the scheme and
        // dataset config from scratch; false only refreshes the data with the current layout.
        if (clearSetting) {
            treeClickNodeScheme(String.valueOf(schemeId));
        } else {
            evtUpdateData();
        }
    }

    protected void saveScheme(Map<String, Object> params) {
        Long modelId = (Long) params.get("modelId");
        Long schemeId = LongUtil.toLong(params.get("schemeId"));
        String actionId = (String) params.get("actionId");
        Boolean clearSetting = (Boolean) params.get("clearSetting");
        // Add always makes a new improvisation scheme for the model and reports its id to the
        // parent at once, without saving the current layout.
        if (ACTION_ADD_SCHEME.equals(actionId)) {
            schemeId = PivotTreeHelper.newImprovisationScheme(modelId, getModelEntity());
            getModel().setValue("scheme", schemeId);
            Map<String, Object> param = PivotMessageHelper.buildSuccessMessage(schemeId);
            sendToParent(param);
            return;
        }
        // An id is reused only when it is valid and its record still exists; a stale or missing id
        // falls through to creating a fresh scheme.
        boolean isExistScheme = LongUtil.isvalidLong(schemeId) && QueryServiceHelper.exists("far_pivot_scheme", schemeId);
        if (isExistScheme) {
            // save-as works on a copy of the existing scheme
            if (ACTION_SAVE_AS_SCHEME.equals(actionId)) {
                schemeId = PivotTreeHelper.cloneImprovisationScheme(schemeId);
            }
        } else {
            schemeId = PivotTreeHelper.newImprovisationScheme(modelId, getModelEntity());
        }
        getModel().setValue("scheme", schemeId);
        // With clearSetting, the parent gets the id right away. Otherwise evtPivotSave is called
        // with the id, and the parent hears of the result from customEvent when an
        // EVENT_PIVOT_SAVE event arrives.
        if (clearSetting) {
            Map<String, Object> param = PivotMessageHelper.buildSuccessMessage(schemeId);
            sendToParent(param);
        } else {
            evtPivotSave(String.valueOf(schemeId));
        }
    }

    protected void deleteSchemes(Map<String, Object> params) {
        // Entries that fail LongUtil.isValidLong are filtered out before deleteScheme, and the
        // incoming collection may hold any element type.
        Set<Long> schemeIds = (Set<Long>) ((Collection<?>) params.get("schemeIds")).stream().filter(LongUtil::isValidLong).collect(Collectors.toSet());
        PivotServiceHelper.deleteScheme(schemeIds, getView(), false);
    }


    @Override
    public void customEvent(CustomEventArgs evt) {
        // A plugin that is not the active one for this view returns before even the superclass
        // handling runs.
        if (isNotCurPlugin()) {
            return;
        }
        super.customEvent(evt);
        String eventName = evt.getEventName();
        String eventArgs = evt.getEventArgs();
        if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_PIVOT_SAVE.toString())) {
            // The event payload goes to the inherited saveScheme(String) overload, and its tuple
            // is turned into a message for the parent.
            Tuple<String, OperationResult, Long> res = saveScheme(eventArgs);
            Map<String, Object> param = PivotMessageHelper.buildMessage(res);
            sendToParent(param);
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        if (isNotCurPlugin()) {
            return;
        }
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Only the refresh button is handled here; every other item is left to the superclass call
        // above.
        switch (itemKey) {
            case "btn_refresh":
                evtUpdateData();
                break;
        }
    }

    @Override
    public void evtPageInit() {
        // Shows a fixed localized label in popdataset in place of a chosen dataset.
        getModel().setValue("popdataset", ResManager.loadKDString("\u5373\u5e2d\u5206\u6790", "PivotServiceHelper_3", "epm-far-formplugin", new Object[0]));
    }


    @Override
    protected void evtUpdateData() {
        // false means the fetched rows are not also shown in the table view. A null result stops
        // the refresh before anything is logged.
        Object dataSetRes = this.getDataSetRes(false);
        if (Objects.isNull(dataSetRes)) {
            return;
        }
        PivotModel pivotModel = this.getPivotModel((List<Map>) dataSetRes);
        Map<String, Object> params = PivotServiceHelper.buildPivotModel(pivotModel);
        // hasDataSet is set to -1 for every push from this plugin, both here and in
        // openDataSetConfig.
        params.put("hasDataSet", -1L);
        AnalysisOpLogParam logParam = getSCHEMESingleLogParam();
        logParam.buildOpName(OperationName.SCHEME_REFRESH);
        // The log is written in finally, so a failed push is logged as FAILURE and the exception
        // still propagates. The success notice appears only when no exception occurred.
        try {
            evtToPivotTable(params, AnalysisDesignConstants.PropsDataType.PIVOT_UPDATE, true);
            logParam.buildOpResult(OperationResult.SUCCESS);
        } catch (Exception e) {
            logParam.buildOpResult(OperationResult.FAILURE);
            throw e;
        } finally {
            AnalysisOpLogHelper.writeOperationLog(logParam);
        }
        getView().showSuccessNotification(ResManager.loadKDString("\u6570\u636e\u5df2\u66f4\u65b0\u3002", "PivotViewPlugin_2", "epm-far-formplugin", new Object[0]));
    }

    @Override
    protected AnalysisOpLogParam getSCHEMESingleLogParam() {
        // With no scheme bound, an unsaved far_pivot_scheme object numbered tempScheme is used
        // instead so the log parameter can still be built.
        DynamicObject scheme = (DynamicObject) getModel().getValue("scheme");
        if (scheme == null) {
            scheme = BusinessDataServiceHelper.newDynamicObject("far_pivot_scheme");
            scheme.set("number", "tempScheme");
        }
        return getSCHEMESingleLogParam(scheme);
    }

    @Override
    protected PivotModel getPivotModel(List<Map> data) {
        // Columns come from the dataset, and fields and config come from the bound scheme. Without
        // a scheme, the model carries only columns and data.
        DataFormula dataFormula = buildDataFormula(null);
        List<ColsField> meta = PivotServiceHelper.getColsFields(dataFormula.getDatasetDto());
        PivotModel pivotModel = new PivotModel(meta, data);

        if (Objects.nonNull(getModel().getValue("scheme"))) {
            Long schemeId = getCurSchemeId();
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(schemeId), "far_pivot_scheme", "pivotfields,congfigfields");
            pivotModel.setId(String.valueOf(schemeId));
            pivotModel.setFields(JSONObject.parseObject(scheme.getString("pivotfields")));
            pivotModel.setConfig(JSONObject.parseObject(scheme.getString("congfigfields")));
        }
        return pivotModel;
    }


    @Override
    protected void treeClickNodeScheme(String schemeId) {
        // The CHANGESCHEME flag is left in the page cache for later readers before the table is
        // rebuilt.
        updateFormalTips(ResManager.loadKDString("\u5f53\u524d\u6570\u636e\u96c6\u516c\u5f0f\u3002", "PivotViewPlugin_14", "epm-far-formplugin", new Object[0]));
        this.getPageCache().put("CHANGESCHEME", "1");
        getModel().setValue("scheme", LongUtil.toLong(schemeId));
        // openDataSetConfig rebinds scheme from the cached schemeId, so the value set just above
        // is replaced by that one.
        this.openDataSetConfig();
    }


    @Override
    public void dealMsg(CommandParam com) {
        if (isNotCurPlugin()) {
            return;
        }
        // Messages without a parameter list, or whose first parameter is not a map, are dropped.
        // Only that first map is passed on.
        String operation = com.getOperation();
        List<Object> param = com.getParam();
        if (param == null || param.size() == 0) {
            return;
        }
        Object data = param.get(0);
        if (!(data instanceof Map)) {
            return;
        }
        Map<String, Object> params = (Map<String, Object>) param.get(0);
        switch (operation) {
            case INIT_VIEW:
                this.initView(params);
                break;
            case QUERY_SCHEME:
                this.queryScheme(params);
                break;
            case SAVE_SCHEME:
                this.saveScheme(params);
                break;
            case DELETE_SCHEMES:
                this.deleteSchemes(params);
                break;
            default:
                break;
        }
    }

    @Override
    protected Long getPivotModelId() {
        // Read from the form's modelId custom parameter and converted to a Long.
        return TypeUtils.convertToLong(getView().getFormShowParameter().getCustomParam("modelId"));
    }

    @Override
    public void handlerView() {
        // Locks the view into single-scheme mode. Model selection is disabled, the scheme field
        // and scheme-management buttons are hidden, only refresh stays visible, and the left split
        // panel is hidden.
        getView().setEnable(false, new String[]{"model"});
        getView().setVisible(false, new String[]{"flexpanelap1"});
        getView().setVisible(false, new String[]{"scheme"});
        getView().setVisible(false, new String[]{"btn_newscheme", "btn_save", "btn_info", "btn_move", "btn_del", "btn_saveas_cm"});
        getView().setVisible(true, new String[]{"btn_refresh"});
        SplitContainer splitcontainerap = this.getControl("splitcontainerap");
        splitcontainerap.hidePanel(SplitDirection.left, true);

        String modelType = getModelEntity();
        if (isCM()) {
            modelType = "bcm_model";
        }
        Long schemeId = null;
        // Any error in the lookup is shown as a tip and ends the method.
        try {
            DynamicObject dy = QueryServiceHelper.queryOne("far_pivot_scheme", "id",
                    new QFilter[]{PivotTreeHelper.getImprovisationQFilter(getCurModelId(), modelType)});
            schemeId = dy.getLong("id");
        } catch (Exception e) {
            getView().showTipNotification(e.getMessage());
            return;
        } finally {
            // always bind the scheme field, null when no improvisation scheme was found
            this.getModel().setValue("scheme", schemeId);
        }
    }


    @Override
    protected Object getShowCustomParams() {
        // Reads back the map stored by saveParamsToCache. fastjson returns JSONObject here, which
        // callers cast to Map.
        return JSON.parse(this.getPageCache().get("params"));
    }

    protected void saveParamsToCache(Map<String, Object> params) {
        this.getPageCache().put("params", JSON.toJSONString(params));
    }


    @Override
    protected boolean saveDtoScheme(PivotModel pivotModel, Object pivotParams, Object pivotConfig) {
        // Only an existing scheme is updated; a missing record or a failed save returns false
        // instead of throwing.
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(pivotModel.getId(), "far_pivot_scheme");
        if (dy != null) {
            dy.set("pivotfields", pivotParams);
            dy.set("congfigfields", pivotConfig);

            DataFormula dataFormula = buildDataFormula(null);
            // dataset and dims are cleared, and the current formula is stored as JSON in
            // dataparams, so the saved scheme keeps the formula and no dataset or dims reference.
            dy.set("dataset", null);
            dy.set("dims", null);
            dy.set("dataparams", JSONObject.toJSONString(dataFormula));

            try {
                SaveServiceHelper.save(new DynamicObject[]{dy});
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    @Override
    protected Object getDataSetRes(boolean isShowTable) {
        Object res = null;
        DatasetDto datasetDto = null;
        try {
            // Any error while building the formula becomes a generic localized business exception.
            // A null formula yields an empty DatasetDto, so the null check below only fires for a
            // formula that holds no dto.
            DataFormula dataFormula = buildDataFormula(null);
            datasetDto = Objects.nonNull(dataFormula) ? dataFormula.getDatasetDto() : new DatasetDto();
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("\u6784\u5efa\u53d6\u6570\u516c\u5f0f\u5f02\u5e38\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "PivotViewPlugin_18", "epm-far-formplugin", new Object[0]));
        }
        if (datasetDto == null) {
            throw new KDBizException(ResManager.loadKDString("\u53d6\u6570\u516c\u5f0f\u5bf9\u8c61\u4e0d\u5b58\u5728\u3002", "PivotViewPlugin_17", "epm-far-formplugin", new Object[0]));
        }
        Map<String, List<Map<String, String>>> dimMembers = getDimMap();
        res = PivotServiceHelper.getEnhanceRes(datasetDto, dimMembers, getAppType());
        // With isShowTable, the result is also shown in a table view for the current model and
        // dataset ids.
        if (isShowTable) {
            PivotServiceHelper.showTableView(res, this.getView(), String.valueOf(getCurModelId()), String.valueOf(getCurDataSetId()));
        }
        return res;
    }

    @Override
    protected void openDataSetConfig() {
        collapseParamFlex(false);
        // Returns without building anything when checkModel fails.
        if (!checkModel()) {
            return;
        }
        Map<String, List<Map<String, String>>> cmDimMap = getDimMap();
        Object result = null;
        String formalTipsStr = null;
        try {

            DataFormula dataFormula = buildDataFormula(null);
            DatasetDto dto = dataFormula.getDatasetDto();
            Map<String, Object> customParams = (Map<String, Object>) getShowCustomParams();
            List<ColsField> meta = PivotServiceHelper.getColsFields(dto);
            PivotModel pivotModel = new PivotModel(meta, null);

            // The scheme id comes from the cached parameters, not from the scheme field, and is
            // bound before loading.
            Long schemeId = LongUtil.toLong(customParams.get("schemeId"));
            getModel().setValue("scheme", schemeId);
            if (LongUtil.isvalidLong(schemeId)) {
                // A scheme that fails to load only raises a tip. The table is then built from the
                // columns alone, without saved fields or config.
                try {
                    DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "far_pivot_scheme", "pivotfields,congfigfields");
                    pivotModel.setId(String.valueOf(schemeId));
                    pivotModel.setFields(JSONObject.parseObject(scheme.getString("pivotfields")));
                    pivotModel.setConfig(JSONObject.parseObject(scheme.getString("congfigfields")));
                } catch (Exception e) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u900f\u89c6\u8868\u65b9\u6848\u5931\u6548\uff0c\u5df2\u91cd\u7f6e\u3002", "AbsPivotOnlyAnalysisPlugin_1", "epm-far-formplugin", new Object[0]));
                }
            }

            result = PivotServiceHelper.getEnhanceRes(dto, cmDimMap, getAppType());

            pivotModel.setData((List<Map>) result);

            // This check runs after the data is fetched. If it throws, the catch shows the message
            // and the table is not updated, and finally passes a still-null tip string to
            // updateFormalTips.
            PivotServiceHelper.handleDtoParamException(dto);

            formalTipsStr = dto.getDetails();

            Map<String, Object> params = PivotServiceHelper.buildPivotModel(pivotModel);
            params.put("hasDataSet", -1L);
            AnalysisDesignConstants.PropsDataType dataType = AnalysisDesignConstants.PropsDataType.PIVOT_TREECLICK_SCHEME;
            evtToPivotTable(params, dataType, true);
        } catch (Exception e) {
            this.getView().showTipNotification(e.getMessage());
            return;
        } finally {
            updateFormalTips(formalTipsStr);
        }
    }

    @Override
    protected Map<String, List<Map<String, String>>> getDimMap() {
        Object params = getShowCustomParams();
        // dimMap is taken from the cached params and returned unchanged for EMR; other apps get it
        // with keys converted by keyTransferUpper.
        Map<String, List<Map<String, String>>> tempDimMap = (Map<String, List<Map<String, String>>>) ((Map<?, ?>) params).get("dimMap");
        if (isEMR()) {
            return tempDimMap;
        } else {
            Map<String, List<Map<String, String>>> dimMap = PivotServiceHelper.keyTransferUpper(tempDimMap);
            return dimMap;
        }
    }


    protected void sendMsgToParent(IFormView curview, CommandParam com) {
        // Delivers the command to every MainPage plugin on the parent view and then calls
        // sendFormAction on the parent. Nothing happens when there is no parent view or no plugin
        // proxy.
        IFormView pv = curview.getParentView();
        if (pv != null) {
            FormViewPluginProxy proxy = pv.getService(FormViewPluginProxy.class);
            if (proxy != null) {
                proxy.getPlugIns().forEach(e -> {
                    if (MainPage.class.isAssignableFrom(e.getClass())) {
                        MainPage.class.cast(e).disPatchMsg(pv, com);
                    }
                });
                curview.sendFormAction(pv);
            }
        }
    }

}
