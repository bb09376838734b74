/*
 * Routes events from a custom canvas control on an analysis design page and sends each reply back
 * to the canvas. customEvent caches each event's arguments in the page cache under "KEY_" plus the
 * event name, then dispatches to an ev* handler; each handler answers by pushing a result object
 * to the canvas through SendToVue. Handlers that need user input open modal forms with a
 * CloseCallBack. The action id of that callback later routes the returned data through
 * closedCallBack to a *Return or callback method, which reads the earlier cached arguments to find
 * the primaryKey and dimension it answers. Member pickers depend on three page-cache entries:
 * KEY_TEMPLATEDIMMAP and KEY_DIMF7MAP, built by initDimF7 after new data or on first use in
 * evDimF7, and KEY_CUSTOM_OPERATION, which tells the picker code whether the last event was a
 * dimension-F7 or a parameter-F7 request. Many ev* methods are empty here and do nothing unless a
 * subclass overrides them.
 */
package kd.epm.far.formplugin.faranalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.business.bcm.dimension.BCMMemberReader;
import kd.epm.far.business.bcm.dto.BCMMemberTreeNode;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.module.ModuleServiceHelper;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.business.far.enums.DynamicControlSourceEnum;
import kd.epm.far.business.far.enums.MoudleLinkageEnum;
import kd.epm.far.business.far.model.AnalysisDataHandler;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.ObjectSerialUtil;
import kd.epm.far.common.common.util.OpenStyleUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;
import kd.epm.far.formplugin.faranalysis.bizmodelanalysis.BizModelAnalysisDesignHelper;
import kd.epm.far.formplugin.faranalysis.bizmodelanalysis.BizModelAnalysisServiceHelper;
import kd.epm.far.formplugin.faranalysis.uitls.AnalysisCommonOperateHelper;
import kd.epm.far.formplugin.faranalysis.uitls.AnalysisExceptionHelper;

/**
 * @className: AbstractAnalysisPlugin
 * @description: 分析父类
 **/
public class AbstractAnalysisPlugin extends AbstractBaseDMFormPlugin implements BeforeF7SelectListener, UploadListener {

    /**
     * Holds the JSON of the map returned by AnalysisSingleF7ServiceHelper.getDimDataMap, whose
     * keys have the form "<dimension id>/<dimension number>" and whose values are sets of longs;
     * initDimF7 writes it, evDimF7 calls initDimF7 when it is absent, and beforeF7Select reads it
     * back to filter the single-member picker.
     */
    protected static final String KEY_TEMPLATEDIMMAP = "KEY_TEMPLATEDIMMAP";//PageCache存储的templateDimMap的key值
    /**
     * Holds the JSON of a map from lowercase dimension number to dimension id. initDimF7 fills it
     * with every template dimension, but evDimF7 overwrites it with only the dimensions of the
     * current event, so beforeF7Select filters a picker only when the dimension being picked is
     * among the most recently cached ones.
     */
    protected static final String KEY_DIMF7MAP = "KEY_DIMF7MAP";//PageCache存储的DimF7Map的key值

    //主画布控件
    protected static final String CTL_CUSTOMCONTROLAP = "customcontrolap";

    //单维度F7
    protected static final String CLOSEDCALLBACK_FILTER_VALUE = "singlememberf7";

    //多维度F7
    protected static final String CLOSEDCALLBACK_MULTI_FILTER_VALUE = "multimemberf7";

    //选择图标页面关闭回调
    protected static final String CALLBACKIMAGECLOSE = "imageclosecallback";

    /**
     * Each recognized custom event overwrites this entry with its own name. When a picker opens
     * its list or closes, the selection counts as EVENT_DIM_F7 only if that was the last event the
     * canvas raised; otherwise the cached EVENT_DIM_PARAM_F7 arguments are used.
     */
    protected static final String KEY_CUSTOM_OPERATION = "KEY_CUSTOM_OPERATION";//自定义的F7KEY 用于维度成员筛选

    /**
     * event name
     */
    private static final String EVENT_NAME = "eventName";

    /**
     * Action id of the mapping form opened by evOpenMappingPage; closedCallBack answers it using
     * the cached EVENT_SAVE_MAP_MAPPING arguments.
     */
    private static final String CALL_BACK_SET_MAPPING = "setMapping";

    //数据联查回调标识
    private static final String CALL_BACK_DATA_JOINT_SEARCH = "CALL_BACK_DATA_JOINT_SEARCH";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * 新建
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The app id is reset before the dimension caching. A null model id skips initDimF7, which
        // itself also returns early for ids of zero or below.
        resetAppId();
        if (Objects.nonNull(getDmModelId())) {
            initDimF7();
        }
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent e) {
        super.closedCallBack(e);

        String actionId = e.getActionId();

        //如果用户点击的是取消按钮，不执行返回操作
        Object returnData = e.getReturnData();
        if (Objects.isNull(returnData)) {
            return;
        }
        // Routes by the action id given when a form was opened; several cases match callbacks
        // created in this class, such as far_preview_config in previewDesign, setMapping in
        // evOpenMappingPage, imageclosecallback in evSelectImage and the two picker ids in
        // evDimF7.
        switch (actionId) {
            case "far_analysis_preview":
                //弹窗预览
                previewCallBack(returnData);
                break;
            case "far_preview_config":
                //参数设置预览
                Map<String, String> returnInfo = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(String.valueOf(returnData));
                String previewSource = returnInfo.get("previewsource");
                String previewResult = returnInfo.get("previewresult");
                // A result whose source equals the ICONPARAMETERS name, which
                // evIndividualizedPreview passes when it opens the parameter page, is rendered as
                // a single-component parameter preview. Any other source, such as the
                // DESIGNANALYSIS name set by previewDesign, is rendered as a full page preview in
                // non-design mode.
                if (DynamicControlSourceEnum.ICONPARAMETERS.getSourceName().equals(previewSource)) {
                    eventIndividualizedResult(previewResult);
                } else {
                    previewWithNoDeSerialized(previewResult, false);
                }
                break;
            case "far_module_reportity_bak":
                //组件保存回调
                moduleSaveCallBack();
                break;
            // Single and multi-member pickers share one handler, which tells them apart by whether
            // the returned data is a DynamicObject or a Collection.
            case CLOSEDCALLBACK_FILTER_VALUE:
            case CLOSEDCALLBACK_MULTI_FILTER_VALUE:
                //维度选择回调
                dimMemberReturn(returnData);
                break;
            case CALLBACKIMAGECLOSE:
                selectImageReturn(returnData);
                break;
            case CALL_BACK_SET_MAPPING:
                //分析设置映射回调
                JSONObject jsonObject = getCallBackType(AnalysisDesignConstants.CallBackType.EVENT_SAVE_MAP_MAPPING);
                // The id stored in the cached EVENT_SAVE_MAP_MAPPING arguments, the event that
                // opened the mapping form, becomes the primary key of the saved mapping result.
                Object result = AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_SAVE_MAP_MAPPING,
                        returnData, jsonObject.getString("id"));
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractAnalysisPlugin_4",
                        "epm-far-formplugin"));
                SendToVue(result);
                break;
            case CALL_BACK_DATA_JOINT_SEARCH:
                //计算联动逻辑完成
                result = AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_JOINT_SEARCH_CALLBACK,
                        "", AnalysisDesignConstants.CallBackType.EVENT_DATA_JOINT_SEARCH.toString());
                // The payload is empty; the message only tells the canvas, under the
                // EVENT_DATA_JOINT_SEARCH key, that the linked lookup closed with returned data.
                SendToVue(result);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
    }


    /**
     * Narrows the single-member picker before it opens. Only the singlememberf7 property is
     * handled, and the filter is applied only when the cached event names a dimension that
     * KEY_DIMF7MAP also contains.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        String key = evt.getProperty().getName();
        switch (key) {
            case CLOSEDCALLBACK_FILTER_VALUE:
                //单维度成员选择 判断是否来自分析设置 或者自定义控件配置
                AnalysisDesignConstants.CallBackType callBackType = AnalysisDesignConstants.CallBackType.EVENT_DIM_F7;
                // The last event name kept under KEY_CUSTOM_OPERATION decides which cached
                // arguments describe the dimension: EVENT_DIM_F7 reads its own entry, and any
                // other name reads the EVENT_DIM_PARAM_F7 entry.
                if (!StringUtils.equals(getCustomF7KeyOperation(), callBackType.toString())) {
                    callBackType = AnalysisDesignConstants.CallBackType.EVENT_DIM_PARAM_F7;
                }
                JSONObject jsonObject = getCallBackType(callBackType);
                if (Objects.nonNull(jsonObject)) {
                    // Lowercased because KEY_DIMF7MAP stores its keys lowercased; for example a
                    // dim number "Entity" is looked up as "entity". An empty number leaves the
                    // picker unfiltered.
                    String dimKey = jsonObject.getJSONObject("dim").getString("number").toLowerCase();
                    if (StringUtils.isEmpty(dimKey)) {
                        return;
                    }
                    // When the dimension has no entry in this map, the picker opens with no
                    // filter.
                    Map<String, Long> f7DimMap = (Map<String, Long>) SerializationUtils.fromJsonString(getPageCache().get(KEY_DIMF7MAP), Map.class);
                    if (Objects.nonNull(f7DimMap.get(dimKey))) {
                        Map<String, Set<Long>> templateDimMap = (Map<String, Set<Long>>) SerializationUtils.fromJsonString(getPageCache().get(KEY_TEMPLATEDIMMAP), Map.class);
                        // The scenario id is passed separately when the map has a "scenario"
                        // entry, and null otherwise; the filter is built against the source model
                        // id.
                        Object scenario = f7DimMap.containsKey("scenario") ? f7DimMap.get("scenario") : null;
                        AnalysisSingleF7ServiceHelper.beforeF7Select(evt, getSourceModelId(), templateDimMap, f7DimMap, scenario, dimKey);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 控件上的自定义事件
     */
    @Override
    public void customEvent(final CustomEventArgs evt) {
        // Entry point for events raised by the canvas. The event name must be a CallBackType
        // constant: valueOf throws for any other name, and the catch logs it and returns with
        // nothing cached or dispatched.
        String eventName = evt.getEventName();
        if (StringUtils.isEmpty(eventName)) {
            log.info("eventName is empty");
            return;
        }
        String eventArgs = evt.getEventArgs();
        try {
            AnalysisDesignConstants.CallBackType callBackType = AnalysisDesignConstants.CallBackType.valueOf(eventName);
            // Arguments are cached before dispatch so that later callbacks (closedCallBack,
            // beforeF7Select, the picker returns) can read them. Each event type has a single
            // slot, so a new event of the same type replaces the arguments an older pending
            // callback would have read.
            putCallBackType(callBackType, eventArgs);
            //维度成员选择 判断是否来自分析设置 或者自定义控件配置
            setCustomF7KeyOperation(eventName);
        } catch (Exception ex) {
            log.error(ex);
            return;
        }
        // Dispatches by comparing with each constant's name. A recognized name with no branch here
        // is still cached and recorded, but no handler runs. EVENT_DIM_F7 and EVENT_DIM_PARAM_F7
        // open the same picker and differ only in which cache entry and KEY_CUSTOM_OPERATION value
        // the later callbacks see.
        if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_GETITEMID.toString())) {
            evGetItemId(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_COPY.toString())) {
            evCopy(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_DS_F7.toString())) {
            evDSF7(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_DS_GETSOURCEDATA.toString())) {
            evItemGetSourceData(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_SAVE.toString())) {
            evSave(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_VAR_ADD.toString())) {
            evVarAdd(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_VAR_DELETE.toString())) {
            evVarDelete(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_VAR_EDIT.toString())) {
            evVarEdit(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_DS_ADD.toString())) {
            evDSAdd(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_DS_DELETE.toString())) {
            evDSDelete(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_DS_EDIT.toString())) {
            evDSEdit(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_DS_FILTER.toString())) {
            evDSFilter(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_PREVIEW.toString())) {
            evPreview(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_INDIVIDUALIZED_SETTING.toString())) {
            evIndividualizedPreview(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_PREVIEW2.toString())) {
            evPreview2(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_DIMPARAM_PREVIEW.toString())) {
            // Renders the arguments directly in non-design mode, with no server-side calculation
            // and no deserialization.
            previewWithNoDeSerialized(eventArgs, false);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_MODULE_SAVE.toString())) {
            evSaveModule(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_MODULE_ADDITEM.toString())) {
            evModuleAddItem(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_SELECTIMAGE.toString())) {
            evSelectImage(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_DIM_F7.toString())) {
            evDimF7(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_DIM_PARAM_F7.toString())) {
            //单维度成员选择来自分析参数相关操作
            evDimF7(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.DATA_THEME_PAGE_REFRESH.toString())) {
            //主题分析选择页面预览
            evRefreshThemePreview(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_THEME_SAVE.toString())) {
            //主题分析同步组件
            evThemeSave(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_THEMATICANALYSIS.toString())) {
            //打开主题分析方案
            evThematicAnalysis(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_ITEM_REFRESH.toString())) {
            //刷新指定组件
            evItemRefresh(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_DATASET_VIEW.toString())) {
            //查看数据集
            evDatasetView(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_DATASET_FORMULA.toString())) {
            //数据集公式
            evDatasetFormula(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_ITEM_LINKAGE.toString())) {
            //组件联动计算
            evItemlinkage(eventArgs,eventName);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_DRILL.toString())) {
            //组件下钻计算
            evItemNewDrilling(eventArgs,eventName);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_DATA_JOINT_SEARCH.toString())) {
            //数据联查
            evDataJointSearch(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_SAVE_MAP_MAPPING.toString())) {
            //打开保存映射关系
            evOpenMappingPage(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_DATAPOINT_FORMULA.toString())) {
            //查看数据点公式
            evDataPointFormula(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_ITEMS_REFRESH.toString())) {
            //批量刷新组件
            evItemsRefresh(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_DOSEARCH.toString())) {
            doSearch(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_EMR_OPENPAGECONDITION.toString())) {
            // Goes to evtOpenEmrPageCondition, which is empty in this class.
            evtOpenEmrPageCondition(eventArgs);
        }
    }

    /**
     * Does nothing unless a subclass overrides it.
     */
    protected void evtOpenEmrPageCondition(String eventArgs) {

    }

    /**
     * Opens the mapping form as a modal child of this page. It passes the model id and the
     * address, dimNumber, mapping and datasetId values from the event unchanged; the form's
     * returned data comes back through closedCallBack under setMapping.
     */
    private void evOpenMappingPage(String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        // A blank dimNumber means no position was chosen, so only a tip is shown and no form
        // opens.
        if (StringUtils.isBlank(jsonObject.get("dimNumber"))) {
            getView().showTipNotification(ResManager.loadKDString("请选择位置。", "AbstractAnalysisPlugin_3",
                    "epm-far-formplugin"));
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setParentPageId(getView().getPageId());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId("far_map_mapping");
        fsp.setCustomParam("modelId", getDmModelId());
        fsp.setCustomParam("address", jsonObject.get("address"));
        fsp.setCustomParam("dimNumber", jsonObject.get("dimNumber"));
        fsp.setCustomParam("mapping", jsonObject.get("mapping"));
        fsp.setCustomParam("datasetId", jsonObject.get("datasetId"));
        fsp.setCloseCallBack(new CloseCallBack(this, CALL_BACK_SET_MAPPING));
        getView().showForm(fsp);
    }

    /**
     * Empty here; customEvent still caches the EVENT_DATAPOINT_FORMULA arguments for an override
     * to read.
     */
    protected void evDataPointFormula(String eventArgs) {
    }

    /**
     * @param eventArgs 拷贝时 id刷新
     */
    private void evCopy(String eventArgs) {
        // Works in two passes over itemList. The first gives each item a fresh id, records the
        // old-to-new mapping in idMap and appends "_copy" to the name. The second remaps pid
        // values and copied line data, and it must run after every id is assigned so that a child
        // listed before its parent still finds the parent's new id.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONArray itemList = (JSONArray) jsonObject.get("itemList");
        Map<String, String> idMap = Maps.newHashMapWithExpectedSize(itemList.size());
        itemList.forEach(item -> {
            JSONObject itemObj = (JSONObject) item;
            String id = String.valueOf(ID.genLongId());
            idMap.put(itemObj.get("id").toString(), id);
            itemObj.put("id", id);
            itemObj.put("name", itemObj.get("name").toString() + "_copy");
        });
        itemList.forEach(item -> {
            JSONObject itemObj = (JSONObject) item;
            // Only pids that pass LongUtil.isvalidLong are touched. A pid naming a copied item is
            // replaced, and one pointing outside the list keeps its value: with A (id 1) and B (id
            // 2, pid 1), B gets A's new id as pid, while a pid 7 not in the list stays 7.
            if (LongUtil.isvalidLong(itemObj.get("pid"))) {
                itemObj.put("pid", idMap.getOrDefault(itemObj.get("pid").toString(),
                        itemObj.get("pid").toString()));
            }
            // 拷贝杜邦分析的组件
            Object lineList = AnalysisCommonOperateHelper.changeFieldByPath(itemObj, "c.lineList", "", true);
            // A value found under c.lineList is handed to copyDupontLine together with the
            // complete old-to-new id map.
            if (lineList != null) {
                AnalysisCommonOperateHelper.copyDupontLine(lineList, idMap);
            }
        });
        // The modified list itself is returned, with no primary key.
        Object result = AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_COPY_RESULT,
                itemList, null);
        SendToVue(result);
    }

    /**
     * Answers a request for a new component id: a freshly generated long id is returned with the
     * request's type, keyed by the request's primaryKey so the reply can be matched to its
     * request.
     */
    protected void evGetItemId(String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        String itemId = String.valueOf(ID.genLongId());
        JSONObject data = new JSONObject(2);
        data.fluentPut("type", jsonObject.getString("type"));
        data.fluentPut("itemId", itemId);
        Object result = AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_GETITEMID_RESULT,
                data, jsonObject.getString("primaryKey"));
        SendToVue(result);
    }

    /**
     * Empty here, like the variable, dataset and save hooks that follow. customEvent still caches
     * their arguments under KEY_ plus the event name, so an override can read them with
     * getCallBackType.
     */
    protected void evDSF7(String eventArgs) {

    }

    protected void evSave(String eventArgs) {

    }

    protected void evVarAdd(String eventArgs) {

    }

    protected void evVarDelete(String eventArgs) {

    }

    protected void evVarEdit(String eventArgs) {

    }

    protected void evDSAdd(String eventArgs) {

    }

    protected void evDSDelete(String eventArgs) {

    }

    protected void evDSEdit(String eventArgs) {

    }

    protected void evDSFilter(String eventArgs) {

    }

    /**
     * Previews with the page's own model id.
     */
    protected void evPreview(String eventArgs) {
        previewDesign(getDmModelId(), eventArgs);
    }

    /**
     * @param dmModelId
     * @param eventArgs 设计页面预览数据
     */
    public void previewDesign(final Long dmModelId, final String eventArgs) {
        // Chooses between an immediate render, a server-side calculation and a configuration form.
        // queryConfig must be present, because dimList is read from it without a check.
        JSONObject jsonObject = JSON.parseObject(eventArgs);

        JSONObject queryConfig = jsonObject.getJSONObject("queryConfig");
        JSONArray dimList = queryConfig.getJSONArray("dimList");
        // Only an empty dimList that is actually present skips calculation and renders the
        // arguments as they are; a missing dimList goes to the server calculation, the same as a
        // non-empty one.
        if (Objects.nonNull(dimList) && dimList.size() == 0) {
            previewWithNoDeSerialized(eventArgs, false);
        } else {
            //计算架构，后台进行渐进式计算
            String previewResult = AnalysisServiceHelper.getPreviwResult(jsonObject, true, eventArgs);
            // A calculated result is serialized before previewCallBack, because that method
            // expects the serialized string form that modal callbacks deliver and decodes it
            // first.
            if (org.apache.commons.lang.StringUtils.isNotEmpty(previewResult)) {
                previewCallBack(ObjectSerialUtil.toByteSerialized(previewResult));
            } else {
                //没有配置的情况弹对话框
                Map<String, Object> params = new HashMap<>();
                // Without a calculated result, the configuration form opens with the model id, the
                // raw preview data, the design page as preview source and the chapter id; its
                // return comes back through closedCallBack under far_preview_config.
                params.put("modelId", dmModelId);
                params.put("previewData", eventArgs);
                params.put("previewsource", DynamicControlSourceEnum.DESIGNANALYSIS.getSourceName());
                //章节id
                params.put("chapterId", jsonObject.get("chapterId"));
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("far_preview_config");
                formShowParameter.setCustomParams(params);//多个参数
                //parentModule设置一下parentview 的pageId
                formShowParameter.setParentPageId(this.getView().getPageId());
                //弹出强制指定小窗口
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack closeCallBack = new CloseCallBack(this, "far_preview_config");
                formShowParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(formShowParameter);
            }
        }
    }

    protected void evPreview2(String eventArgs) {
        // The calculation is left to AnalysisServiceHelper.preview, which receives this plugin,
        // the model id and the page id. Only a non-empty result is sent, after the same
        // serialize-then-decode round trip as previewDesign.
        String previewResult = AnalysisServiceHelper.preview(this, getDmModelId(), getView().getPageId(), eventArgs, false);
        if (!StringUtils.isEmpty(previewResult)) {
            previewCallBack(ObjectSerialUtil.toByteSerialized(previewResult));
        }
    }

    /**
     * 渐进式计算
     *
     * @param eventArgs
     */
    protected void doSearch(String eventArgs) {
        // The search runs outside the try block, so its own exceptions propagate unchanged; only
        // failures while rendering are turned into the generic calculation error.
        String previewResult = AnalysisServiceHelper.doSearch(eventArgs);
        // Null arguments are treated as an empty object, so compType is then null and the theme
        // branch is taken.
        JSONObject jsonObject = Objects.nonNull(eventArgs) ? JSONObject.parseObject(eventArgs) : new JSONObject();
        String compType = jsonObject.getString("compType");
        try {
            // Both the "emptydimmember" result and a normal result lead to rendering. The Design
            // component type renders the page: plainly for emptydimmember, and from the calculated
            // result otherwise. Any other type, including a missing one, refreshes the theme
            // preview from the original arguments, not from the result. An empty result sends
            // nothing.
            if ("emptydimmember".equals(previewResult)) {
                if (Objects.equals("Design", compType)) {
                    previewWithNoDeSerialized(eventArgs, false);
                } else {
                    //主题分析的预览
                    evRefreshThemePreview(eventArgs);
                }
            } else if (!StringUtils.isEmpty(previewResult)) {
                if (Objects.equals("Design", compType)) {
                    previewCallBack(ObjectSerialUtil.toByteSerialized(previewResult));
                } else {
                    //主题分析的预览
                    evRefreshThemePreview(eventArgs);
                }
            }
        } catch (Exception e) {
            // Any rendering failure is replaced by one localized calculation error for the user.
            throw new KDBizException(
                    ResManager.loadKDString("组件数据计算异常。",
                            "AnalysisCalcHelper_0",
                            "epm-far-formplugin"));
        }
    }

    /**
     * 弹出单独参数设置页面
     *
     * @param eventArgs
     */
    protected void evIndividualizedPreview(String eventArgs) {
        // The model id carried in the arguments wins when convertModelId returns a non-zero id: a
        // return of 0 keeps the page's model id, while 42 would use model 42.
        Long dmModelId = getDMModelId();
        Long convertModelId = AnalysisServiceHelper.convertModelId(eventArgs);
        if (convertModelId != 0L) {
            dmModelId = convertModelId;
        }
        // The parameter page is opened with the ICONPARAMETERS source name, which closedCallBack
        // later compares against to route the result to eventIndividualizedResult. A non-empty
        // immediate result is rendered at once instead.
        String previewResult = AnalysisServiceHelper.openPreviewParamView(this, dmModelId, this.getView().getPageId(), eventArgs, DynamicControlSourceEnum.ICONPARAMETERS.getSourceName());
        if (!StringUtils.isEmpty(previewResult)) {
            previewCallBack(ObjectSerialUtil.toByteSerialized(previewResult));
        }
    }

    /**
     * 主题分析渲染预览
     */
    protected void evRefreshThemePreview(String eventArgs) {
        // Null arguments send nothing. A payload carrying a single "item" instead of "itemList" is
        // wrapped into a one-element list, and an empty list is sent when neither exists.
        if (Objects.nonNull(eventArgs)) {
            JSONObject jsonObject = JSON.parseObject(eventArgs);
            JSONArray itemList = jsonObject.getJSONArray("itemList");
            if (Objects.isNull(itemList)) {
                itemList = new JSONArray();
                JSONObject item = jsonObject.getJSONObject("item");
                if (Objects.nonNull(item)) {
                    itemList.add(item);
                }
            }
            // Renders in non-design mode through the theme page helper rather than
            // dataPreviewResult.
            Object result = AnalysisDesignHelper.themePageRefreshPreviewResult(false,
                    itemList,
                    jsonObject.getJSONObject("pageConfig"),
                    jsonObject.getJSONObject("queryConfig"),
                    jsonObject.getJSONObject("i18n"));
            SendToVue(result);
        }
    }

    protected void evSaveModule(String eventArgs) {

    }

    /**
     * 选择图片
     *
     * @param eventArgs
     */
    protected void evSelectImage(String eventArgs) {
        // Opens the image upload form in add-new mode, passing the component's itemId as pkId and
        // this page's form id; the upload's result comes back to selectImageReturn through
        // closedCallBack.
        Map<String, Object> params = new HashMap<>(16);
        params.put("pkId", JSON.parseObject(eventArgs).get("itemId"));
        params.put("formId", this.getView().getFormShowParameter().getFormId());
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("far_analysisupploadimage");
        param.setStatus(OperationStatus.ADDNEW);
        param.setCloseCallBack(new CloseCallBack(this, CALLBACKIMAGECLOSE));
        param.setCustomParams(params);
        this.getView().showForm(param);
    }

    protected void evModuleAddItem(final String eventArgs) {

    }

    /**
     * 展示维度选择页面
     *
     * @param eventArgs
     */
    protected void evDimF7(String eventArgs) {
        // Opens a member picker for one dimension. dimid, when present, wins over id for finding
        // the dimension, while KEY_DIMF7MAP is filled from id. isDim "1" opens a single picker and
        // "2" a multi picker; any other value opens nothing after the caches are updated.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject dimJsonObject = jsonObject.getJSONObject("dim");
        JSONArray dimListObject = jsonObject.getJSONArray("dimList");
        Long dimensionId = dimJsonObject.getLong("id");
        Long dimId = dimJsonObject.getLong("dimid");
        String datasetId = jsonObject.getString("datasetId");
        dimensionId = Objects.nonNull(dimId) ? dimId : dimensionId;
        // The template map is built on first use if afterCreateNewData did not cache it.
        if (Objects.isNull(getPageCache().get(KEY_TEMPLATEDIMMAP))) {
            initDimF7();
        }
        Map<String, Set<Long>> templateDimMap = (Map<String, Set<Long>>) SerializationUtils.fromJsonString(getPageCache().get(KEY_TEMPLATEDIMMAP), Map.class);
        Map<String, Long> dimF7Map = new LinkedHashMap<>(templateDimMap.size());
        // KEY_DIMF7MAP is replaced, not merged. With a non-empty dimList it holds every listed
        // dimension, otherwise only the clicked one, keyed by lowercase number: a dimList of
        // Entity id 5 and Account id 6 gives entity to 5 and account to 6.
        if (Objects.nonNull(dimListObject) && (dimListObject.size() > 0)) {
            for (Object dimObject : dimListObject) {
                JSONObject dim = (JSONObject) dimObject;
                dimF7Map.put(dim.getString("number").toLowerCase(),
                        dim.getLong("id"));
            }
        } else {
            dimF7Map.put(dimJsonObject.getString("number").toLowerCase(), dimJsonObject.getLong("id"));
        }
        getPageCache().put(KEY_DIMF7MAP, SerializationUtils.toJsonString(dimF7Map));
        // Dimensions are resolved against the source model, the same model id that beforeF7Select
        // gives the filter.
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(getSourceModelId());
        //根据维度id获取维度
        DimensionInfo dimensionInfo = DimensionUtils.getDimById(modelStrategyEx.getDim().getDimList(false), dimensionId);
        //判断选择成员类型，分为单选 和 多选
        String isDim = dimJsonObject.getString("isDim");
        if (Objects.equals(isDim, "1")) {
            // The single picker closes under singlememberf7 and receives this class's name, while
            // the multi picker below closes under multimemberf7 and receives getPluginName().
            modelStrategyEx.getDimensionF7().createSingleMemberF7(getView(), this, dimensionInfo, CLOSEDCALLBACK_FILTER_VALUE, this.getClass().getName(), true, datasetId);
        } else if (Objects.equals(isDim, "2")) {
            boolean isEb = DisModelTypeEnum.EB.getType().equals(modelStrategyEx.getModel().getModelInfo().getModelType());
            JSONArray members = dimJsonObject.getJSONArray("members");
            DynamicObject dataSet = DatasetDataReader.getDataSet(LongUtil.toLong(datasetId));
            String ebDatset = null;
            // The EB dataset passed to the multi picker comes from the single dataset's ebdataset
            // field unless the dataset is multi-valued. For a multi-valued dataset it is "default"
            // when the model type is EB, and null otherwise.
            if (!Objects.equals(DataSetTypeEnum.MULTIPLE_VALUED.getType(), dataSet.getString("type"))) {
                // 取当前单个数据集中的eb类型数据集id
                DynamicObject singleDS = DatasetDataReader.getSingleDS(LongUtil.toLong(datasetId));
                ebDatset = singleDS.getString("ebdataset");
            } else {
                ebDatset = isEb ? "default" : null;
            }
            // Members already chosen are handed to the picker as preselected id and number pairs;
            // entries that are not JSON objects are skipped.
            JSONArray selectedMembers = members;
            List<DimMemberInfo> selectedMemberInfos = new ArrayList<>(members.size());
            for (Object select : selectedMembers) {
                if (select instanceof JSONObject) {
                    JSONObject selectObjct = (JSONObject) select;
                    DimMemberInfo member = new DimMemberInfo();
                    member.setId(selectObjct.getLong("id"));
                    member.setNumber(selectObjct.getString("number"));
                    selectedMemberInfos.add(member);
                }
            }
            modelStrategyEx.getDimensionF7().createMultiMemberF7(getView(), dimensionInfo, CLOSEDCALLBACK_MULTI_FILTER_VALUE,
                    getPluginName(), selectedMemberInfos, ebDatset, true, true);
        }
    }

    protected void evThemeSave(String eventArgs) {

    }

    /**
     * 打开主题分析方案
     *
     * @param evt
     */
    protected void evThematicAnalysis(String evt) {
        // Opens the theme analysis whose number matches the event's number within the current
        // model. Empty arguments or an empty number do nothing, and a missing record shows a tip.
        if (StringUtils.isEmpty(evt)) {
            return;
        }
        JSONObject jsonObject = JSON.parseObject(evt);
        String myAnaNumber = jsonObject.getString("number");
        if (StringUtils.isEmpty(myAnaNumber)) {
            return;
        }
        QFilter mqFilter = new QFilter("model", "=", getDmModelId());
        QFilter nqFilter = new QFilter("number", "=", myAnaNumber);
        DynamicObject templateDy = BusinessDataServiceHelper.loadSingle("far_themeanalysis",
                "id, name, number", new QFilter[]{mqFilter, nqFilter});
        if (Objects.isNull(templateDy)) {
            getView().showTipNotification(ResManager.loadKDString("关联的主题分析不存在或已删除，请检查数据链接是否正确。", "AbstractAnalysisPlugin_2",
                    "epm-far-formplugin"));
            return;
        }
        long myAnalysisId = templateDy.getLong("id");
        IFormView mainPageView = this.getView().getMainView();
        IFormView parentView = this.getView().getParentView();
        // The page id joins the record id and the form id, so id 123 gives
        // "123far_themeanalysisview". Because of this, opening the same analysis again finds the
        // existing tab.
        String pageId = String.valueOf(myAnalysisId) + "far_themeanalysisview";
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(8);
        customParams.put("themeAnalysisId", myAnalysisId);
        customParams.put("number", templateDy.getString("number"));
        customParams.put("fileName", templateDy.getString("name"));
        customParams.put("appId", getBizAppId());
        customParams.put("dmmodelid", getDMModelId());
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("far_themeanalysisview");
        formShowParameter.setCustomParams(customParams);
        formShowParameter.setCaption(templateDy.getString("name"));
        formShowParameter.setPageId(pageId);
        String openStyle = jsonObject.getString("openStyle");
        // The newWindows style opens a modal 1100px wide and 800px high from this view and marks
        // the parameters with newWindows set to "1"; any other style opens a main tab instead.
        if (StringUtils.equals(openStyle, "newWindows")) {
            StyleCss inlineStyleCss = new StyleCss();
            inlineStyleCss.setHeight("800px");
            inlineStyleCss.setWidth("1100px");
            customParams.put("newWindows", "1");
            formShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(formShowParameter);
        }  else {
            // An already open tab with the same page id is activated; otherwise a new tab opens
            // through the parent view. Either way the change is made on another view, so
            // sendFormAction is issued for that view from this one.
            if (mainPageView.getView(pageId) == null) {
                OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, parentView, getBizAppId());
                parentView.showForm(formShowParameter);
                this.getView().sendFormAction(parentView);
            } else {
                IFormView childFormView = mainPageView.getView(pageId);
                childFormView.activate();
                this.getView().sendFormAction(childFormView);
            }
        }
    }

    /**
     * 组件联动计算
     *
     * @param eventArgs
     * @param eventName
     */
    protected void evItemlinkage(String eventArgs,String eventName) {
        // Recalculates a component for linkage while keeping its drill state. The request's
        // legendNumber is saved and swapped for the dimension of the last rotate step during
        // calculation. It is restored in the result only when it was swapped, so the canvas keeps
        // the original legend.
        if (StringUtils.isEmpty(eventArgs)) {
            return;
        }
        JSONObject eventArgsObj = JSON.parseObject(eventArgs);

        /** 获取下钻路径及原图例编码 **/
        JSONObject item = eventArgsObj.getJSONObject("item");
        JSONObject request = item.getJSONObject("dataset").getJSONObject("request");
        String oldLegendNumber = request.getString("legendNumber");
        // getDrillingPath yields an empty array when an intermediate config level is missing, but
        // null when only the path key is missing, hence the null check.
        JSONArray drillingPath = getDrillingPath(item);
        if(Objects.isNull(drillingPath)){
            drillingPath = new JSONArray();
        }

        /** 存在旋转下钻时，图例编码改为最后一次旋转的维度 */
        boolean changeLegendNumber = false;
        if(Objects.nonNull(drillingPath) && drillingPath.size()>0){
            String rotateSeriesNumber = getRotateSeriesNumber(drillingPath);
            if(StringUtils.isNotEmpty(rotateSeriesNumber)){
                changeLegendNumber = true;
                request.put("legendNumber",rotateSeriesNumber);
                // The arguments are reserialized so the calculation sees the swapped legendNumber.
                eventArgs = JSONObject.toJSONString(eventArgsObj);
            }
        }

        /** 获取下钻线上直降的维度 **/
        Map<String, String> availableDimsForDrilling = getAvailableDims(drillingPath);
        // Two dimension maps feed the calculation handler: the component's configured linkage
        // dimMap under c.config.compLinkage, and the latest direct-drill member of each dimension
        // on the path.
        Map availableDimsForLinkage = eventArgsObj.getJSONObject("item").getJSONObject("c")
                .getJSONObject("config").getJSONObject("compLinkage")
                .getObject("dimMap", Map.class);
        JSONObject data = new JSONObject(2);
        JSONObject itemResult = AnalysisServiceHelper.moduleCalcute(getDmModelId(), eventArgs,
                new AnalysisDataHandler(MoudleLinkageEnum.LINKAGE,availableDimsForLinkage, availableDimsForDrilling));
        data.fluentPut("item", itemResult);
        JSONObject requestResult = itemResult.getJSONObject("dataset").getJSONObject("request");
        if(Objects.nonNull(requestResult) && changeLegendNumber){
            requestResult.put("legendNumber",oldLegendNumber);
        }
        // The refreshed component's own id is the primary key here, whereas drilling uses the
        // request's primaryKey; the event name is added to the result under eventName.
        Object propsDataResult = AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_ITEM_REFRESH_RESULT, data, itemResult.getString("id"));
        JSONObject result = (JSONObject) JSON.toJSON(propsDataResult);
        result.put(EVENT_NAME, eventName);
        SendToVue(result);
    }

    /**
     * 开始下钻
     *
     * @param eventArgs
     * @param eventName
     */
    protected void evItemNewDrilling(String eventArgs,String eventName) {
        // Recalculates a component along its drill path, and an empty path sends nothing. The last
        // step is dropped when it is a direct drill onto a leaf member. The rotate legend swap and
        // the direct-drill map are then applied as in evItemlinkage, and legendNumber is restored
        // in the result.
        if (StringUtils.isEmpty(eventArgs)) {
            return;
        }
        JSONObject jsonObject = JSON.parseObject(eventArgs);

        JSONObject item = jsonObject.getJSONObject("item");
        JSONObject dataset = item.getJSONObject("dataset");
        JSONObject request = dataset.getJSONObject("request");
        String oldLegendNumber = request.getString("legendNumber");
        JSONArray drillingPath = getDrillingPath(item);
        if(Objects.isNull(drillingPath)){
            drillingPath = new JSONArray();
        }
        JSONObject data = new JSONObject(2);
        if(drillingPath.size() >0){
            JSONObject pathItemObj = drillingPath.getJSONObject(drillingPath.size()-1);
            String drillType = pathItemObj.getString("type");
            String dimNumber = pathItemObj.getString("dimNumber");
            String seriesNumber = pathItemObj.getString("seriesNumber");
            /** 最后一级直接下钻的成员为叶子节点时，删除该级路径 **/
            if(StringUtils.equals(drillType, "next_direct") && StringUtils.isNotEmpty(dimNumber) && StringUtils.isNotEmpty(seriesNumber) ){
                // The member is looked up in the page model when the dataset's source type is the
                // current model, and otherwise in the source model of the single dataset. A member
                // that cannot be found leaves the step in place.
                String dataSrcType = dataset.getString("dataSrcType");
                long dataSrcId ;
                if(DataSrcTypeEnum.CURRENT_MODEL.getFormId().equals(dataSrcType)){
                    dataSrcId = getDmModelId();
                }else{
                    dataSrcId = DatasetServiceHelper.getDataSrcIdByDatasetOfSingleDS(dataset.getLong("id")) ;
                }
                BCMMemberTreeNode memberByNumber = BCMMemberReader.findMemberByNumber(BCMMemberReader.findModelNumberById(dataSrcId), dimNumber, seriesNumber);
                if(memberByNumber!=null && memberByNumber.isLeaf()){
                    drillingPath.remove(drillingPath.size()-1);
                }
            }
            /** 存在旋转下钻时，图例编码改为最后一次旋转的维度 */
            String rotateSeriesNumber = getRotateSeriesNumber(drillingPath);
            if(StringUtils.isNotEmpty(rotateSeriesNumber)){
                request.put("legendNumber",rotateSeriesNumber);
            }
            // Reserialized after the legend swap and the possible removal of the last path step,
            // both made on the parsed object, so the calculation sees them.
            eventArgs = JSONObject.toJSONString(jsonObject);

            /** 获取下钻指标信息 **/
            Map<String, String> availableDims = getAvailableDims(drillingPath);

            JSONObject itemResult= AnalysisServiceHelper.moduleCalcute(getDmModelId(), eventArgs,
                    new AnalysisDataHandler(MoudleLinkageEnum.DRILLING,availableDims));
            data.fluentPut("item", itemResult);
            JSONObject requestResult = itemResult.getJSONObject("dataset").getJSONObject("request");
            // The original legend is put back whether or not it was swapped.
            if(Objects.nonNull(requestResult)){
                requestResult.put("legendNumber",oldLegendNumber);
            }
            Object propsDataResult = AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_ITEM_REFRESH_RESULT, data, jsonObject.getString("primaryKey"));
            JSONObject result = (JSONObject) JSON.toJSON(propsDataResult);
            result.put(EVENT_NAME, eventName);
            SendToVue(result);
        }
    }

    /**
     * Reads c.config.dataDrillingDown.path. A missing intermediate object throws, and the catch
     * yields an empty array; a missing path key returns null, which callers replace with an empty
     * array.
     */
    public JSONArray getDrillingPath(JSONObject item){
        JSONArray jsonArray = new JSONArray();
        try{
            jsonArray = item.getJSONObject("c")
                    .getJSONObject("config")
                    .getJSONObject("dataDrillingDown")
                    .getJSONArray("path");
        }catch (Exception e){
            jsonArray = new JSONArray();
        }
        return jsonArray;
    }

    /**
     * Scans from the end and returns the dimNumber of the last next_rotate step, or an empty
     * string when there is none; for the steps rotate A, direct B, rotate C the result is C.
     */
    public String getRotateSeriesNumber(JSONArray pathArray){
        String seriesNumber = "";
        /** 从后往前取最后一次旋转下钻的维度 */
        for (int i =pathArray.size() -1; i>=0; i--){
            JSONObject pathItemObj = (JSONObject) pathArray.get(i);
            String drillType = pathItemObj.getString("type");
            if(StringUtils.equals(drillType, "next_rotate")){
                seriesNumber = pathItemObj.getString("dimNumber");
                break;
            }
        }
        return seriesNumber;
    }

    /**
     * Maps each dimension reached by a next_direct step to its seriesNumber. The scan runs from
     * the end and keeps the first value per dimension, so the latest drill wins: direct Entity E1,
     * direct Account A1, direct Entity E2 gives Entity to E2 and Account to A1. Steps without a
     * dimNumber are skipped.
     */
    public Map<String, String> getAvailableDims(JSONArray pathArray){
        Map<String, String> availableDims = Maps.newHashMapWithExpectedSize(pathArray.size());
        /** 获取下钻线上直降的维度 **/
        for (int i = pathArray.size()-1; i >=0; i--){
            JSONObject pathItemObj = ( JSONObject)pathArray.get(i);
            String drillType = pathItemObj.getString("type");
            if(StringUtils.equals(drillType, "next_direct")){
                String dimNumber = pathItemObj.getString("dimNumber");
                if(Objects.nonNull(dimNumber) && !availableDims.containsKey(dimNumber)){
                    availableDims.put(dimNumber, pathItemObj.getString("seriesNumber"));
                }
            }
        }
        return availableDims;
    }

    /**
     * Opens the dataset preview for the component's dataset in this view, without a popup. A
     * missing item, dataset or id raises the localized dataset id error instead of the raw
     * exception.
     */
    protected void evDataJointSearch(String eventArgs) {
        if (StringUtils.isEmpty(eventArgs)) {
            return;
        }

        JSONObject eventJson = JSON.parseObject(eventArgs);
        JSONObject item = eventJson.getJSONObject("item");
        long datasetId;
        try {
            datasetId = item.getJSONObject("dataset").getLong("id");
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("数据集取数id异常。",
                    "AbstractAnalysisPlugin_5", "epm-far-formplugin"));
        }
        // Passes getModelId() rather than the page model id used by the other handlers, together
        // with the whole event JSON.
        DatasetServiceHelper.openPreviewPageWithoutPopup(getView(), this, getModelId(), datasetId, eventJson);
    }

    /**
     * 刷新指定组件
     *
     * @param eventArgs
     */
    protected void evItemRefreshAndSave(String eventArgs) {
        // Recalculates one component with no linkage or drilling handler and returns it under the
        // request's primaryKey.
        if (StringUtils.isEmpty(eventArgs)) {
            return;
        }
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject itemResult = AnalysisServiceHelper.moduleCalcute(getDmModelId(), eventArgs, null);
        JSONObject data = new JSONObject(2);
        data.fluentPut("item", itemResult);
        Object result = AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_ITEM_REFRESH_RESULT,
                data, jsonObject.getString("primaryKey"));
        SendToVue(result);
    }


    /**
     * The primary key comes from the helper's result rather than from the raw arguments.
     */
    protected void evItemGetSourceData(String eventArgs) {
        if (StringUtils.isEmpty(eventArgs)) {
            return;
        }
        JSONObject itemSourceData = AnalysisServiceHelper.getItemSourceData(eventArgs);
        JSONObject data = new JSONObject(2);
        data.fluentPut("item", itemSourceData.getJSONObject("item"));
        Object result = AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.EVENT_DS_GETSOURCEDATA,
                data, itemSourceData.getString("primaryKey"));
        SendToVue(result);
    }


    /**
     * 刷新指定组件
     *
     * @param eventArgs
     */
    protected void evItemRefresh(String eventArgs) {
        // EMR pages calculate against a business model: the page's own business model id when it
        // is valid, otherwise the bizModelId in the arguments. Other pages use the standard
        // calculation with no handler.
        if (StringUtils.isEmpty(eventArgs)) {
            return;
        }
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject itemResult;
        if (isEMR()) {
            Long bizModelId = this.getBizModelId();
            if (!LongUtil.isvalidLong(bizModelId)) {
                bizModelId = jsonObject.getLong("bizModelId");
            }
            itemResult = BizModelAnalysisServiceHelper.moduleCalcute(getDmModelId(), bizModelId, eventArgs, null);
        } else {
            itemResult = AnalysisServiceHelper.moduleCalcute(getDmModelId(), eventArgs, null);
        }
        JSONObject data = new JSONObject(2);
        data.fluentPut("item", itemResult);
        Object result = AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_ITEM_REFRESH_RESULT,
                data, jsonObject.getString("primaryKey"));
        SendToVue(result);
    }

    /**
     * 根据数据集查看源数据
     *
     * @param eventArgs
     */
    protected void evDatasetView(String eventArgs) {

    }

    /**
     * 数据集公式
     *
     * @param eventArgs
     */
    protected void evDatasetFormula(String eventArgs) {

    }

    /**
     * Every reply to the front end goes through here, by setting the data of the customcontrolap
     * canvas control.
     */
    protected void SendToVue(Object data) {
        CustomControl custom = getView().getControl(CTL_CUSTOMCONTROLAP);
        custom.setData(data);
    }

    /**
     * Stores the raw argument string under "KEY_" plus the event name, for example
     * KEY_EVENT_DIM_F7.
     */
    protected void putCallBackType(AnalysisDesignConstants.CallBackType callBackType, String value) {
        getPageCache().put("KEY_" + callBackType.toString(), value);
    }

    /**
     * Returns null when nothing, or an empty string, was cached for the event type.
     */
    protected JSONObject getCallBackType(AnalysisDesignConstants.CallBackType callBackType) {
        String data = getPageCache().get("KEY_" + callBackType.toString());
        if (!StringUtils.isEmpty(data)) {
            return JSON.parseObject(data);
        }
        return null;
    }

    /**
     * Never returns null: a missing cache entry or a missing primaryKey yields an empty string.
     */
    protected String getCallBackPrimaryKey(AnalysisDesignConstants.CallBackType callBackType) {
        String result = "";
        JSONObject jsonObject = getCallBackType(callBackType);
        if (Objects.nonNull(jsonObject)) {
            result = jsonObject.getString("primaryKey");
            if (StringUtils.isEmpty(result)) {
                result = "";
            }
        }
        return result;
    }

    protected Long getDmModelId() {
        return getDMModelId();
    }

    /**
     * 初始化维度F7，与cloud提供的维度F7相区别
     */
    protected void initDimF7() {
        // Builds both picker caches from the template's dimensions, and model ids of zero or below
        // leave them untouched. Each template key must contain "/" with the dimension id before it
        // and the number after: "1001/Entity" becomes entity mapped to 1001.
        if (getDmModelId() <= 0L) {
            return;
        }

        //获取模板的所有维度
        Map<String, Set<Long>> templateDimMap = AnalysisSingleF7ServiceHelper.getDimDataMap(getDmModelId(), getSourceModelId(), null);
        Map<String, Long> dimF7Map = new LinkedHashMap<>(templateDimMap.size());
        for (Map.Entry<String, Set<Long>> entry : templateDimMap.entrySet()) {
            String dimKey = entry.getKey();
            String[] splitDimKey = dimKey.split("/");
            Long dimensionId = LongUtil.toLong(splitDimKey[0]);
            String dimNumber = splitDimKey[1];
            dimF7Map.put(dimNumber.toLowerCase(), dimensionId);
        }
        getPageCache().put(KEY_DIMF7MAP, SerializationUtils.toJsonString(dimF7Map));
        getPageCache().put(KEY_TEMPLATEDIMMAP, SerializationUtils.toJsonString(templateDimMap));
    }

    /**
     * 弹出预览页面回调
     *
     * @param returnData
     * @return
     */
    protected boolean previewCallBack(Object returnData) {
        // Non-design mode by default.
        return previewCallBack(returnData, false);
    }

    /**
     * Expects the serialized string form, produced by ObjectSerialUtil.toByteSerialized in this
     * class or returned by a modal form, and decodes it to JSON. EMR pages render through
     * BizModelAnalysisDesignHelper and all others through AnalysisDesignHelper. Null returns false
     * without sending anything.
     */
    protected boolean previewCallBack(Object returnData, boolean isDesignMode) {
        if (Objects.isNull(returnData)) {
            return false;
        }
        // 反序列化被序列化数据,返回字符串,
        String eventArgs = (String) deSerializedBytes((String) returnData);
        JSONObject jsonObject = JSON.parseObject(eventArgs);

        Object result = isEMR() ? BizModelAnalysisDesignHelper.dataPreviewResult(isDesignMode, jsonObject.getJSONArray("itemList"),
                        jsonObject.getJSONObject("pageConfig"), jsonObject.getJSONObject("queryConfig"),
                        jsonObject.getJSONObject("i18n"), jsonObject.getLong("chapterId"))
                :
                AnalysisDesignHelper.dataPreviewResult(isDesignMode, jsonObject.getJSONArray("itemList"),
                        jsonObject.getJSONObject("pageConfig"), jsonObject.getJSONObject("queryConfig"),
                        jsonObject.getJSONObject("i18n"), jsonObject.getLong("chapterId"));
        SendToVue(result);
        return true;
    }

    /**
     * 组件保存回调
     */
    protected void moduleSaveCallBack() {
        // Reloads the model's module list and sends it under the primary key cached with the
        // EVENT_MODULE_SAVE event.
        List<Map<String, Object>> moduleList = ModuleServiceHelper.getModuleList(getDmModelId());
        Object result = AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_MODULE_REFRESH,
                moduleList, getCallBackPrimaryKey(AnalysisDesignConstants.CallBackType.EVENT_MODULE_SAVE));
        SendToVue(result);
    }

    /**
     * Renders plain, unserialized JSON. Like evRefreshThemePreview it wraps a single item into a
     * list, but it always uses AnalysisDesignHelper, even on EMR pages. Null arguments send
     * nothing.
     */
    protected void previewWithNoDeSerialized(String eventArgs, boolean isDesignMode) {
        if (Objects.nonNull(eventArgs)) {
            JSONObject jsonObject = JSON.parseObject(eventArgs);
            JSONArray itemList = jsonObject.getJSONArray("itemList");
            if (Objects.isNull(itemList)) {
                itemList = new JSONArray();
                JSONObject item = jsonObject.getJSONObject("item");
                if (Objects.nonNull(item)) {
                    itemList.add(item);
                }
            }
            Object result = AnalysisDesignHelper.dataPreviewResult(isDesignMode,
                    itemList,
                    jsonObject.getJSONObject("pageConfig"),
                    jsonObject.getJSONObject("queryConfig"),
                    jsonObject.getJSONObject("i18n"),
                    jsonObject.getLong("chapterId"));
            SendToVue(result);
        }
    }

    /**
     * 弹出预览参数个性化设置页面回调
     *
     * @param previewData
     */
    protected void eventIndividualizedResult(String previewData) {
        // Renders one component from the parameter form's result in non-design mode, keyed by the
        // primaryKey inside that result.
        if (Objects.isNull(previewData)) {
            return;
        }
        JSONObject jsonObject = JSON.parseObject(previewData);
        JSONObject data = new JSONObject(2);
        JSONObject item = jsonObject.getJSONObject("item");
        data.fluentPut("item", item);
        Object result = AnalysisDesignHelper.paramPreviewResult(false,
                data,
                jsonObject.getJSONObject("pageConfig"),
                jsonObject.getJSONObject("queryConfig"),
                jsonObject.getJSONObject("i18n"),
                jsonObject.getString("primaryKey"));
        SendToVue(result);
    }

    /**
     * 维度选择页面回调
     *
     * @param returnData
     * @return
     */
    protected boolean dimMemberReturn(Object returnData) {
        // Returns true only when a result was sent; return data of any other type gives false.
        if (Objects.isNull(returnData)) {
            return false;
        }
        if (returnData instanceof DynamicObject) {
            return singleSelectReturn((DynamicObject) returnData);
        }
        if (returnData instanceof Collection) {
            return multiSelectReturn((Collection) returnData);
        }
        return false;
    }

    /**
     * 多选维度回调
     *
     * @param returnData
     * @return
     */
    protected boolean multiSelectReturn(Collection returnData) {
        // Converts the picked rows into id, number and name maps. A ListSelectedRow supplies its
        // primary key, number and name. A DynamicObject is read by property index: 4 for id, 2 for
        // number and 3 for name. Other element types are skipped, and the dimension number is sent
        // as cached, not lowercased.
        AnalysisDesignConstants.CallBackType callBackType = AnalysisDesignConstants.CallBackType.EVENT_DIM_F7;
        AnalysisDesignConstants.PropsDataType propsType = AnalysisDesignConstants.PropsDataType.DATA_DIM_F7_RESULT;
        //判断该维度成员选择事件是自定义配置 还是组件分析设置
        if (!StringUtils.equals(getCustomF7KeyOperation(), callBackType.toString())) {
            // Any last event other than EVENT_DIM_F7 reads the parameter-F7 arguments and replies
            // with the parameter result type.
            callBackType = AnalysisDesignConstants.CallBackType.EVENT_DIM_PARAM_F7;
            propsType = AnalysisDesignConstants.PropsDataType.EVENT_DIM_PARAM_F7_RESULT;
        }
        // Without cached arguments for the chosen type, nothing is sent.
        JSONObject jsonObject = getCallBackType(callBackType);
        if (Objects.isNull(jsonObject)) {
            return false;
        }
        String dimKey = jsonObject.getJSONObject("dim").getString("number");
        JSONArray members = new JSONArray(returnData.size());
        for (Object member : returnData) {
            if (member instanceof ListSelectedRow) {
                ListSelectedRow memberRow = (ListSelectedRow) member;
                Map<String, Object> memberMap = new HashMap<>(3);
                memberMap.put("id", String.valueOf(memberRow.getPrimaryKeyValue()));
                memberMap.put("number", memberRow.getNumber());
                memberMap.put("name", memberRow.getName());
                members.add(memberMap);
            } else if (member instanceof DynamicObject) {
                DynamicObject memberDy = (DynamicObject) member;
                Map<String, Object> memberMap = new HashMap<>(3);
                memberMap.put("id", memberDy.getString(4));
                memberMap.put("number", memberDy.getString(2));
                memberMap.put("name", memberDy.getString(3));
                members.add(memberMap);
            }
        }
        JSONObject data = new JSONObject(2);
        data.fluentPut("dimNumber", dimKey);
        data.fluentPut("members", members);
        Object result = AnalysisDesignHelper.getPropsDataResult(propsType, data, jsonObject.getString("primaryKey"));
        SendToVue(result);
        return true;
    }

    /**
     * 单选维度回调
     *
     * @param returnData
     * @return
     */
    protected boolean singleSelectReturn(DynamicObject returnData) {
        // Sends the picked member's id, name and number for the dimension in the cached event,
        // choosing the event type the same way as multiSelectReturn.
        AnalysisDesignConstants.CallBackType callBackType = AnalysisDesignConstants.CallBackType.EVENT_DIM_F7;
        AnalysisDesignConstants.PropsDataType propsType = AnalysisDesignConstants.PropsDataType.DATA_DIM_F7_RESULT;
        // 判断该维度成员选择事件是自定义配置 还是组件分析设置
        if (!StringUtils.equals(getCustomF7KeyOperation(), callBackType.toString())) {
            callBackType = AnalysisDesignConstants.CallBackType.EVENT_DIM_PARAM_F7;
            propsType = AnalysisDesignConstants.PropsDataType.EVENT_DIM_PARAM_F7_RESULT;
        }
        JSONObject jsonObject = getCallBackType(callBackType);
        if (Objects.nonNull(jsonObject)) {
            String dimKey = jsonObject.getJSONObject("dim").getString("number");//此处不区分大小写
            Map<String, Object> memberMap = new HashMap<>(3);
            memberMap.put("id", returnData.getString("id"));
            memberMap.put("name", returnData.getString("name"));
            // Variable and dimension-variable parameters, and a query component whose dim has no
            // isDim, need the number qualified by the dimension's short number: shortNumber "EN"
            // and member "E01" give "EN.E01". All other callers get the bare member number.
            if (jsonObject.getString("primaryKey").startsWith("variable")
                    || jsonObject.getString("primaryKey").startsWith("dimvarparamf7")
                    || ((jsonObject.getString("primaryKey").equals("queryComp"))
                    && Objects.isNull(jsonObject.getJSONObject("dim").getString("isDim")))
            ) {
                JSONObject dimObject = jsonObject.getJSONObject("dim");
                //动态参数设置
                String dimShortNum = dimObject.getString("shortNumber");
                // shortNumber is preferred, with dimShortNumber as the fallback.
                if (Objects.isNull(dimShortNum)) {
                    dimShortNum = dimObject.getString("dimShortNumber");
                }
                memberMap.put("number", dimShortNum + "." + returnData.getString("number"));
            } else {
                memberMap.put("number", returnData.getString("number"));
            }
            JSONObject data = new JSONObject(2);
            data.fluentPut("dimNumber", dimKey);
            data.fluentPut("member", memberMap);
            Object result = AnalysisDesignHelper.getPropsDataResult(propsType, data, jsonObject.getString("primaryKey"));
            SendToVue(result);
            return true;
        } else {
            return false;
        }
    }

    private String getCustomF7KeyOperation() {
        return getView().getPageCache().get(KEY_CUSTOM_OPERATION);
    }

    private void setCustomF7KeyOperation(String customKey) {
        getView().getPageCache().put(KEY_CUSTOM_OPERATION, customKey);
    }

    /**
     * 选择图片回调
     *
     * @param returnData
     * @return
     */
    protected boolean selectImageReturn(Object returnData) {
        // Decodes the upload form's serialized map and sends its url together with the itemId
        // cached by EVENT_SELECTIMAGE. An empty map or a missing cached event sends nothing.
        if (Objects.isNull(returnData)) {
            return false;
        }
        Map<String, String> uploaDataMap = (Map<String, String>) deSerializedBytes((String) returnData);
        if (uploaDataMap.isEmpty()) {
            return false;
        }
        JSONObject jsonObject = getCallBackType(AnalysisDesignConstants.CallBackType.EVENT_SELECTIMAGE);
        if (Objects.nonNull(jsonObject)) {
            JSONObject data = new JSONObject(2);
            data.fluentPut("url", uploaDataMap.get("url"));
            data.fluentPut("itemId", jsonObject.getString("itemId"));
            Object result = AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_SELECTIMAGE_RESULT,
                    data, getCallBackPrimaryKey(AnalysisDesignConstants.CallBackType.EVENT_SELECTIMAGE));
            SendToVue(result);
        }
        return false;
    }

    /**
     * Recalculates several components in one request. Each element of the "item" array is written
     * back into the same argument object under "item" and reserialized, so every calculation sees
     * the full request with exactly one component. Results keep the array's order and go out as
     * one message under the request's primaryKey; an empty array sends an empty list.
     */
    protected void evItemsRefresh(String eventArgs) {
        if (StringUtils.isEmpty(eventArgs)) {
            return;
        }
        JSONArray itemList = new JSONArray();
        JSONObject eventArgsObj = JSON.parseObject(eventArgs);
        String primaryKey = eventArgsObj.getString("primaryKey");
        JSONArray itemArr = eventArgsObj.getJSONArray("item");
        for (Object o : itemArr) {
            eventArgsObj.put("item", o);
            String eventArgsStr = JSON.toJSONString(eventArgsObj);
            JSONObject itemResult = AnalysisServiceHelper.moduleCalcute(getDmModelId(), eventArgsStr, null);
            itemList.add(itemResult);
        }
        JSONObject data = new JSONObject(2);
        data.fluentPut("item", itemList);
        Object result = AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_ITEM_REFRESH_RESULT,
                data, primaryKey);
        SendToVue(result);
    }

    /**
     * 用自定义参数中的 appId 重置表单的 appId
     */
    protected void resetAppId() {
        // A missing appId parameter sets the app id to null.
        getView().getFormShowParameter().setAppId(
                (String) getView().getFormShowParameter().getCustomParam("appId"));
    }

    /**
     * Logs the failure under the localized initialization-failed title, then sends a message built
     * from that title and the exception.
     */
    protected void dataError(Throwable ex) {
        String title = ResManager.loadKDString("初始化失败", "AbstractAnalysisPlugin_1",
                "epm-far-formplugin");
        AbstractBaseFormPlugin.log.error(title, ex);
        String errorMsg = AnalysisExceptionHelper.buildExceptionMsg(title, ex, 30);
        dataError(errorMsg);
    }

    /**
     * The canvas receives a map of the form error to msg to errorMsg as a DATA_ERROR result with
     * an empty primary key.
     */
    protected void dataError(String errorMsg) {
        Map<String, Object> data = new HashMap<>(2);
        Map<String, Object> error = new HashMap<>(2);
        error.put("msg", errorMsg);
        data.put("error", error);
        Object result = AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_ERROR,
                data, "");
        SendToVue(result);
    }

}
