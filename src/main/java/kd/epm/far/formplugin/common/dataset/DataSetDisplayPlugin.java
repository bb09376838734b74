/*
 * Drives a dataset design form. It fills the source, model, type and EB dataset combos, builds a
 * dimension tree in treeviewap, and mirrors the selection into a Vue custom control
 * (customcontrolap) by sending it JSON payloads. afterCreateNewData splits into a new-record path
 * and an edit path that restores a DatasetDto. propertyChanged and treeNodeCheck then rebuild the
 * tree, the combos and the Vue state as the user edits. Member picking and formula editing are
 * round trips: customEvent or openFormulaView opens a child form whose result comes back through
 * closedCallBack. State is shared through dataSetDtoAfterNew and page cache keys such as rootnode,
 * extendnumbertype, metanumtype and existextednmodelitem.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.far.business.common.dataset.dto.CheckTreeNodeInfo;
import kd.epm.far.business.common.dataset.dto.ColumnTypeEnum;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.dataset.dto.DimInfo;
import kd.epm.far.business.common.dataset.util.DatasetExpressionHelper;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.ColumnInfo;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.strategy.IModel;
import kd.epm.far.business.common.strategy.ModelStrategy;
import kd.epm.far.business.common.util.ComboEditUtil;
import kd.epm.far.business.eb.EbServiceHelper;
import kd.epm.far.business.eb.dto.EbDataset;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.business.far.enums.ModelSourceEnum;
import kd.epm.far.common.common.Pair;
import kd.epm.far.common.common.Tuple;
import kd.epm.far.common.common.enums.DatasetModelTypeEnum;
import kd.epm.far.common.common.enums.RangeEnum;
import kd.epm.far.common.common.util.BCMTreeUtils;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.TypeConversionUtil;
import kd.epm.far.formplugin.common.util.DataSetDisplayUtil;
import kd.epm.far.formplugin.emr.adapter.EMRDatasetDisplayEditHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * Serves both single-valued and multi-row datasets. The dataset_type custom parameter of the show
 * parameter selects which branches run, and the source type held in the sourcefrom field selects
 * which model strategy and tree rules apply.
 */
public class DataSetDisplayPlugin extends AbstractDatasetDisplayPlugin {

    /**
     * Page cache key under which initAndSelectTree stores a JSON set of the column numbers flagged
     * as measures. The set is written on every tree build, even when it is empty.
     */
    protected final static String ISMEASURECACHE = "ismeasure";

    /**
     * Column type names that initAndSelectTree treats as numeric: such columns get the numeric
     * icon and are recorded in the metanumtype cache. The match is exact and case-sensitive, so
     * "decimal" matches but "DECIMAL" does not.
     */
    protected final static Set<String> NODIMENSIONNUMTYPE = Sets.newHashSet("decimal", "integer", "bigint", "int", "bigint", "long");

    @Override
    public void afterCreateNewData(EventObject e) {
        // The source combo is filled first so that both initialisation paths can set sourcefrom to
        // one of its items. Statuses other than ADDNEW and EDIT, such as view, get only this
        // combo.
        buildSourceComboEdit();

        OperationStatus operationStatus = getView().getFormShowParameter().getStatus();

        if (OperationStatus.ADDNEW.equals(operationStatus)) {
            afterCreateNewDataNew();
        } else if (OperationStatus.EDIT.equals(operationStatus)) {
            // init=true makes the edit path build the DTO from the form before restoring the
            // controls.
            afterCreateNewDataEdit(true);
        }
    }

    @Override
    public void customEvent(CustomEventArgs evt) {
        // Custom events come from the Vue control; their names are matched against CallBackType
        // values and their arguments are JSON strings.
        String eventName = evt.getEventName();

        if (StringUtils.isEmpty(eventName)) {
            log.info("customEvent eventName is empty");
            return;
        }

        String eventArgs = evt.getEventArgs();
        // Member requests go to getMemberData, and any other event name falls through without
        // action.
        if (eventName.equals(CallBackType.EVENT_CASCADER_EVENT_MEMBER.toString())) {
            getMemberData(eventArgs);
            return;
        } else if (eventName.equals(CallBackType.EVENT_CASCADER_MULTI_MEMBER_F7.toString())) {

            // The multi-member F7 opens only when getPlugin() reports this exact class's canonical
            // name; a plugin under any other name returns here and opens nothing.
            if (!getPlugin().getPluginName().equals(DataSetDisplayPlugin.class.getCanonicalName())) {
                return;
            }
            openMultiMemberF7(eventArgs);
        }


    }

    /**
     * Opens the far_dataset_formula form as a modal. It first writes the expression built from the
     * current dimension members into textareafield, and passes the page-cached tree list and a
     * freshly built DatasetDto. The DTO chosen there comes back in closedCallBack under
     * EVENT_CASCADER_CAT_FORMULA. The eventArgs JSON must carry a "dim" array of string maps with
     * dimNumber and parentid entries.
     */
    protected void openFormulaView(String eventArgs, IFormPlugin plugin, IFormView view) {
        checkBuildFormula();

        FormShowParameter fs = new FormShowParameter();
        fs.setCaption(ResManager.loadKDString("通用公式", "DataSetDisplayPlugin_48", "epm-far-formplugin", new Object[0]));
        fs.setFormId("far_dataset_formula");

        JSONObject jsonObject = JSON.parseObject(eventArgs);
        List<Map<String, String>> sm = JSON.parseObject(jsonObject.getString("dim"),new TypeReference<List<Map<String, String>>>(){});
        /*
            过滤掉数据源
         */
        List<Map<String, String>> sources = sm.stream().filter(v -> !"SourceEntity".equals(v.get("dimNumber"))).collect(Collectors.toList());
        // The template flag changes how buidExpression renders the members, so it is read from the
        // model before the expression is built.
        boolean isTemplate = DataSetDisplayUtil.isCMTemplate(getModel());
        // Dimensions are validated by their parentid values only when at least one non-source
        // dimension remains; a list holding only SourceEntity entries skips the check.
        if (!sources.isEmpty()){
            // 校验维度不为空
            checkDimEmpty(sources.stream().map(t -> t.get("parentid")).collect(Collectors.toSet()));
        }
        // 增加默认成员
        buildDefaultMember(sources);
        String queryData = DataSetDisplayUtil.buidExpression(sources,isTemplate);
        jsonObject.put("dim", sm);
        // A null expression leaves the current textareafield text in place instead of clearing it.
        if (queryData != null) {
            getModel().setValue("textareafield", queryData);
        }

        DatasetDto dataSetDao = createDataSetDao(eventArgs);

        // Details are derived on the DTO before buildSE sees it, so the source-entity step works
        // on a DTO that already carries its details.
        DatasetUtil.buildDetails(dataSetDao);

        // The tree's currently checked nodes decide what buildSE adds for the source-entity
        // dimension.
        List<Map<String, Object>> selectNodeList = ((TreeView) getView().getControl("treeviewap")).getTreeState().getSelectedNodes();
        buildSE(eventArgs, dataSetDao, selectNodeList);


        String treeList = getView().getPageCache().get("treeList");

        fs.setCustomParam("TreeList", treeList);
        fs.setCustomParam("DataSetDto", dataSetDao);
        fs.getOpenStyle().setShowType(ShowType.Modal);
        fs.setCloseCallBack(new CloseCallBack(plugin, CallBackType.EVENT_CASCADER_CAT_FORMULA.toString()));
        view.showForm(fs);
    }

    //打开多成员选择框
    private void openMultiMemberF7(String eventArgs) {
        JSONObject joEventArgs = JSONObject.parseObject(eventArgs);

        DimensionInfo dimensionInfo = JSONObject.parseObject(joEventArgs.getString("dimensionInfo"), DimensionInfo.class);
        JSONArray jaSelectedMembers = joEventArgs.getJSONArray("selectedMembers");

        Object[] array = joEventArgs.getJSONArray("selectedMemberNumbers").toArray();

        String entityName = dimensionInfo.getEntityName();

        String dataSrcType = (String) getModel().getValue("sourcefrom");
        // modelselect holds the model id as a string, so it is parsed into a Long before the model
        // type is resolved.
        Long modelSelectId = Long.valueOf((String)getModel().getValue("modelselect"));

        DisModelTypeEnum modelType = DisModelTypeEnum.getModelType(dataSrcType, modelSelectId);

        boolean isEb = modelType == DisModelTypeEnum.EB;

        List<Map<String, Object>> ebIdMapList = new ArrayList<>(10);
        // EB members arrive without ids, so one query loads number and id for all selected numbers
        // from the dimension's entity. Rows are kept as number/id maps for the matching loop
        // below.
        if(isEb){ //如果是eb模型，则按编码查询成员的number及Id

            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entityName, "number, id",
                    new QFilter("number", "in", array).toArray());

            if(dynamicObjects != null && dynamicObjects.length > 0){
                for(DynamicObject dynamicObject : dynamicObjects){
                    Map<String, Object> map = new HashMap<>(2);
                    map.put("number", dynamicObject.getString("number"));
                    map.put("id", dynamicObject.getLong("id"));

                    ebIdMapList.add(map);
                }
            }

        }

        List<DimMemberInfo> dimMemberInfos = new ArrayList<>();
        // Entries that are not JSON objects are skipped. The range code is replaced in place by
        // its numeric value, so an unknown code makes requireNonNull throw NullPointerException.
        jaSelectedMembers.forEach(a -> {
            if(!(a instanceof JSONObject)){
                return;
            }
            JSONObject joa = (JSONObject)a;
            // 将范围编码转换为范围值
            joa.put("range", Objects.requireNonNull(RangeEnum.getRangeByNumber(joa.getString("range"))).getValue() + "");
            // EB: one DimMemberInfo is added for every loaded row whose number equals the member's
            // number. A member with no loaded row is dropped, and a number loaded twice yields two
            // entries. Other models keep every member with a null id.
            if(isEb){
                for(Map<String, Object> ebIdMap : ebIdMapList){
                    DimMemberInfo dimMemberInfo = new DimMemberInfo();

                    if(ebIdMap.get("id") != null && ebIdMap.get("number").equals(joa.getString("number"))){
                        dimMemberInfo.setId((Long) ebIdMap.get("id"));
                        dimMemberInfo.setName(joa.getString("name"));
                        dimMemberInfo.setNumber(joa.getString("number"));
                        dimMemberInfo.setRange(joa.getInteger("range"));

                        dimMemberInfos.add(dimMemberInfo);
                    }
                }
            } else {
                DimMemberInfo dimMemberInfo = new DimMemberInfo();
                dimMemberInfo.setId(null);
                dimMemberInfo.setName(joa.getString("name"));
                dimMemberInfo.setNumber(joa.getString("number"));
                dimMemberInfo.setRange(joa.getInteger("range"));

                dimMemberInfos.add(dimMemberInfo);
            }
        });

        // The SourceEntity dimension (short number SE) has no members of its own. Its entity name,
        // short number, number and id are replaced by those of the model's Entity dimension (E),
        // so the F7 lists entity members. If the model has no such dimension, nothing is replaced.
        if ("SourceEntity".equals(dimensionInfo.getNumber()) && "SE".equals(dimensionInfo.getShortNumber())){
            ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelSelectId, modelType.getType());
            List<DimensionInfo> dimList = modelStrategyEx.getDim().getDimList();
            for (DimensionInfo info : dimList) {
                if ("Entity".equals(info.getNumber()) && "E".equals(info.getShortNumber())){
                    dimensionInfo.setEntityName(info.getEntityName());
                    dimensionInfo.setShortNumber(info.getShortNumber());
                    dimensionInfo.setNumber(info.getNumber());
                    dimensionInfo.setId(info.getId());
                    break;
                }
            }


        }

        // Only EB models pass their selected dataset to the F7; for the others it stays null.
        String ebDataset = null;
        if(isEb){
            ebDataset = (String)getModel().getValue("ebdataset");
        }
        // The action id f7_key is what closedCallBack matches with startsWith to recognise this
        // F7's return.
        new ModelStrategyEx(modelSelectId, modelType.getType()).getDimensionF7().createMultiMemberF7(
                getView(), dimensionInfo, "f7_key", getPluginName(), dimMemberInfos, ebDataset, true, true);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();

        // Only a non-null return from the f7_key F7 is handled here. Closing that F7 without a
        // result leaves the Vue control unchanged.
        if (actionId.startsWith("f7_key") && Objects.nonNull(evt.getReturnData())) {
            List<Map<String, String>> mapList = new ArrayList<>(10);

            String dataSrcType = (String) getModel().getValue("sourcefrom");
            Long modelSelectId = Long.valueOf((String)getModel().getValue("modelselect"));

            DisModelTypeEnum modelType = DisModelTypeEnum.getModelType(dataSrcType, modelSelectId);

            // The EB F7 returns a ListSelectedRowCollection. Its number is used as both id and
            // number, and the range code is derived from the numeric scope held in the row's data
            // map.
            if (modelType == DisModelTypeEnum.EB){ //封装eb多选f7返回值
                ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection)evt.getReturnData();
                if (listSelectedRows.size() > 0) {
                    for (ListSelectedRow listSelectedRow : listSelectedRows) {
                        Map<String, Object> dataMap = listSelectedRow.getDataMap();

                        listSelectedRow.getName();
                        Map<String, String> map = new HashMap<>(10);
                        map.put("name", listSelectedRow.getName());
                        map.put("id", listSelectedRow.getNumber());
                        map.put("number", listSelectedRow.getNumber());
                        // getRangeByVal maps the integer scope back to a RangeEnum, reversing the
                        // number-to-value conversion done in openMultiMemberF7; an unknown scope
                        // throws NullPointerException.
                        map.put("range", Objects.requireNonNull(RangeEnum.getRangeByVal(Integer.parseInt(dataMap.get("scope").toString()))).getNumber());
                        mapList.add(map);
                    }
                }
            } else {

                // Other models return DynamicObjectCollection rows carrying mname1, mnum1, mid1
                // and filltypevalue1. Null rows are skipped.
                DynamicObjectCollection dys = (DynamicObjectCollection) evt.getReturnData();

                if (CollectionUtils.isNotEmpty(dys)) {
                    for (DynamicObject a : dys) {
                        if (a == null) {
                            continue;
                        }
                        Map<String, String> map = new HashMap<>(10);
                        map.put("name", a.getString("mname1"));
                        map.put("number", a.getString("mnum1"));
                        map.put("id", a.getString("mid1"));
                        map.put("range", Objects.requireNonNull(RangeEnum.getRangeByVal(a.getInt("filltypevalue1"))).getNumber());
                        mapList.add(map);
                    }
                }
            }

            // The members travel to the Vue control as one JSON object with the members list, the
            // CASCADER_DATA_MEMBER_F7 data type and the current server time in t.
            CustomControl custom = (CustomControl) getView().getControl("customcontrolap");
            JSONObject dataObj = new JSONObject();
            dataObj.put("members", mapList);
            dataObj.put("dataType", PropsDataType.CASCADER_DATA_MEMBER_F7.toString());
            dataObj.put("t", TimeServiceHelper.now());
            DataSetDisplayUtil.sendToVue(dataObj, custom);

        } else if (CallBackType.EVENT_CASCADER_CAT_FORMULA.toString().equals(actionId)) {

            Object returnData = evt.getReturnData();
            if (returnData == null) {
                return;
            }
            // The DTO chosen in the formula form replaces the shared dataSetDtoAfterNew, so later
            // steps restore the form from it.
            dataSetDtoAfterNew = (DatasetDto)returnData;
            if (dataSetDtoAfterNew != null) {
                // A non-zero metadata id sends the DTO to refreshISC. Otherwise the source combo
                // is rebuilt and the edit path is rerun with init=false, so the returned DTO is
                // used as it is instead of being rebuilt from the form.
                if (dataSetDtoAfterNew.getMetadataId() != null && dataSetDtoAfterNew.getMetadataId() != 0) {
                    refreshISC(dataSetDtoAfterNew);
                } else {
                    buildSourceComboEdit();

                    afterCreateNewDataEdit(false);
                }
            }
        }
    }

    /**
     * Hook for DTOs that carry a metadata id; here it does nothing, so subclasses that support
     * metadata sources supply the refresh.
     */
    protected void refreshISC(DatasetDto dto) {

    }

    protected void buildSourceComboEdit() {
        ComboEdit comboEdit = (ComboEdit) getControl("sourcefrom");

        DataSetDisplayUtil.buildSourceComboEdit(comboEdit);
    }

    /**
     * New-record path. The model comes from the dmmodel_id custom parameter, which sets the source
     * type, the type combo (default type) and, for single-valued datasets, the DTO default value
     * "3". If the user may not use that model, a tip is shown and the method returns before the
     * DTO gets a data source id. In that case the model, EB, EMR and tree controls stay
     * uninitialised.
     */
    private void afterCreateNewDataNew() {
        Long currentModelId = (Long) getView().getFormShowParameter().getCustomParam("dmmodel_id");

        String dataSrcType = DataSetDisplayUtil.getSrcType(currentModelId);

        getModel().setValue("sourcefrom", dataSrcType);

        buildTypeComboEdit(dataSrcType);

        getModel().setValue("typeselect", DatasetModelTypeEnum.DEFAULT.getIndex());

        // 单值公式取值
        String dataSetType = (String) getFormCustomParam("dataset_type");
        if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(dataSetType)) {
            dataSetDtoAfterNew.setDefValue("3");
        }



        List<DynamicObject> dynamicObjectList = buildModelComboEdit();

        // The use-model list comes from the strategy for this model type, not from the combo list
        // built just above.
        DisModelTypeEnum modelType = DisModelTypeEnum.getModelType(dataSrcType, currentModelId);

        List<DynamicObject> useModels = ModelStrategy.getStrategy(modelType).getUseModels();

        if (CollectionUtils.isEmpty(useModels) || useModels.stream().noneMatch(t -> currentModelId.equals(t.getLong("id")))) {
            getView().showTipNotification(ResManager.loadKDString("无当前体系使用权限。", "DatasetSingleEditPlugin_58",
                    "epm-far-formplugin", new Object[0]));
            return;
        }

        // The data source id is stored only after the permission check, so setModelSelectInitValue
        // can select the model in the combo built above.
        dataSetDtoAfterNew.setDataSrcId(currentModelId);

        setModelSelectInitValue(dataSetDtoAfterNew, dynamicObjectList);

        setExtendsModelSelectComboEdit();

        buildEBDataSetCombo();

        String ebDataSetId = dataSetDtoAfterNew.getEbDataset();
        if (Objects.nonNull(ebDataSetId) && StringUtils.isNotBlank(ebDataSetId)) {
            getModel().setValue("ebdataset", ebDataSetId);
        }

        // The EMR helper initialises its own controls and returns the business model id that the
        // DTO then carries.
        Long emrBizModelId = EMRDatasetDisplayEditHelper.init(this);
        dataSetDtoAfterNew.setBizModelId(emrBizModelId);

        buildOtherBasicComboEdit(dataSetDtoAfterNew);

        setOtherBasicInitValue(dataSetDtoAfterNew);

        initFieldAndFilterArea(currentModelId);

    }

    /**
     * Fills typeselect with the model types valid for a source. Merge, CM-template and BCM
     * metadata sources offer default, extend and integration, plus template for multi-row
     * datasets. Report sources offer default, plus template for multi-row. For example, a
     * multi-row merge model gets four items and a single-valued one gets three.
     */
    protected void buildTypeComboEdit(String dataSrcType) {
        DataSrcTypeEnum srcTypeEnum = DataSrcTypeEnum.getByType(dataSrcType);
        ComboEdit comboEdit = (ComboEdit) getControl("typeselect");
        List<ComboItem> itemList = Lists.newArrayListWithExpectedSize(5);
        String dataSetType = (String) getView().getFormShowParameter().getCustomParam("dataset_type");
        switch (srcTypeEnum) {
            case CM_TEMPLATE:
            case MERGE_MODEL:
            case BCM_ISC_METADATA:
                itemList.add(new ComboItem(new LocaleString(DatasetModelTypeEnum.DEFAULT.getName()), DatasetModelTypeEnum.DEFAULT.getIndex()));
                itemList.add(new ComboItem(new LocaleString(DatasetModelTypeEnum.EXTEND.getName()), DatasetModelTypeEnum.EXTEND.getIndex()));
                if (DataSetTypeEnum.MULTIPLE_ROW.getType().equals(dataSetType)) {
                    itemList.add(new ComboItem(new LocaleString(DatasetModelTypeEnum.TEMPLATE.getName()), DatasetModelTypeEnum.TEMPLATE.getIndex()));
                }
                itemList.add(new ComboItem(new LocaleString(DatasetModelTypeEnum.INTEGRATION.getName()), DatasetModelTypeEnum.INTEGRATION.getIndex()));
                break;
            case RPT_MODEL:
            case RPT_TEMPLATE:
                itemList.add(new ComboItem(new LocaleString(DatasetModelTypeEnum.DEFAULT.getName()), DatasetModelTypeEnum.DEFAULT.getIndex()));
                if (DataSetTypeEnum.MULTIPLE_ROW.getType().equals(dataSetType)) {
                    itemList.add(new ComboItem(new LocaleString(DatasetModelTypeEnum.TEMPLATE.getName()), DatasetModelTypeEnum.TEMPLATE.getIndex()));
                }
                break;
            // ISC metadata and voucher sources return before setComboItems, so the combo keeps its
            // previous items.
            case ISC_METADATA:
            case EPM_VOUCHER:
                return;
            // Any other known source type ends with an empty item list, which empties the combo.
            default:
                break;
        }
        comboEdit.setComboItems(itemList);
    }

    /**
     * Builds the tree and the Vue control for a new record. For report and CM models the dimension
     * members come from the model strategy's defaults. For EB models only an empty init payload is
     * sent, with the source type and the numeric column types.
     */
    private void initFieldAndFilterArea(Long currentModelId) {
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(currentModelId);

        ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();

        String modelType = modelInfo.getModelType();

        if (ModelSourceEnum.RPT.getType().equals(modelType) || ModelSourceEnum.CM.getType().equals(modelType)) {
            List<DimInfo> dimInfoList = getDimInfo();

            List<TreeNode> treeNodeList = initTreeNode(dimInfoList, "init");

            // dimAndMember is keyed by dimension short number; only dimensions present as keys go
            // on to the Vue control and the group/order combos.
            Map<String, List<Map<String, String>>> dimAndMember = DataSetDisplayUtil.initDimAndMember(modelStrategyEx, dimInfoList, modelType);

            List<String> selectCustomDataList = Lists.newArrayListWithExpectedSize(1);

            // The extend value is read before the DTO value is overwritten with FMONEY below, so
            // tree checking uses the previous value.
            String extendValue = dataSetDtoAfterNew.getValue();

            TreeView tree = (TreeView) getView().getControl("treeviewap");

            DataSetDisplayUtil.checkedTreeNode(treeNodeList, dimAndMember, selectCustomDataList, extendValue, tree);

            List<DimInfo> selectDimInfoList = dimInfoList.stream().filter(dim -> dimAndMember.containsKey(dim.getShortNumber())).collect(Collectors.toList());

            dataSetDtoAfterNew.setValue("FMONEY");

            initCustomControl(selectDimInfoList, dataSetDtoAfterNew, dimAndMember);

            List<String> collect = selectDimInfoList.stream().map(DimInfo::getShortNumber).collect(Collectors.toList());

            // Both groupby and orderfield offer the same short numbers at first. Later group
            // choices narrow the order list.
            buildComboEdit(collect,"groupby");
            buildComboEdit(collect,"orderfield");
        } else if (ModelSourceEnum.EB.getType().equals(modelType)) {
            String sourceFrom = TypeConversionUtil.getStringValue("sourcefrom", getModel());
            CustomControl custom = (CustomControl) getView().getControl("customcontrolap");
            DataSetDisplayUtil.sendDataInitVue(null, PropsDataType.CASCADER_DATA_INIT.toString(), custom, sourceFrom, (String)getFormCustomParam("dataset_type"), getAllNumType());

        }

    }

    /**
     * Restores the form from dataSetDtoAfterNew. With init=true the DTO is first built from the
     * form; a null DTO stops everything. Template, ISC metadata, BCM metadata and CSV sources stop
     * right after sourcefrom is set. Only model sources go on to rebuild the combos, the tree, the
     * Vue control and the detail field from the DTO's saved expression.
     */
    protected void afterCreateNewDataEdit(boolean init) {

        if (init) {
            dataSetDtoAfterNew = buildDataSetDto(dataSetDtoAfterNew);
        }

        if (dataSetDtoAfterNew == null) {
            return;
        }

        // Throws KDBizException for an unknown source type before any combo is touched.
        setInitSourceFrom(dataSetDtoAfterNew);

        if (DataSrcTypeEnum.isTemplate(dataSetDtoAfterNew.getDataSrcType())
                || DataSetDisplayUtil.isMetadtaSrcType(dataSetDtoAfterNew)
                || DataSetDisplayUtil.isBCMMetadtaSrcType(dataSetDtoAfterNew)
                || DataSetDisplayUtil.checkIsCSV(dataSetDtoAfterNew)) {
            return;
        }

        List<DynamicObject> dynamicObjectList = buildModelComboEdit();

        buildTypeComboEdit(dataSetDtoAfterNew.getDataSrcType());

        String defaultIndex = DatasetModelTypeEnum.DEFAULT.getIndex();
        // A valid extends-model id switches the type to extend and shows the extend model combo;
        // otherwise the default type is set.
        if (LongUtil.isvalidLong(dataSetDtoAfterNew.getExtendsModelId())) {
            defaultIndex = DatasetModelTypeEnum.EXTEND.getIndex();
            getView().setVisible(true, new String[]{"extendmodelselect"});
        }
        getModel().setValue("typeselect", defaultIndex);

        setModelSelectInitValue(dataSetDtoAfterNew, dynamicObjectList);

        setExtendsModelSelectComboEdit();

        buildEBDataSetCombo();

        String ebDataSetId = dataSetDtoAfterNew.getEbDataset();
        if (Objects.nonNull(ebDataSetId) && StringUtils.isNotBlank(ebDataSetId)) {
            getModel().setValue("ebdataset", ebDataSetId);
        }

        EMRDatasetDisplayEditHelper.buildEMRBizModelCombo(this);

        Long bizModelId = dataSetDtoAfterNew.getBizModelId();
        EMRDatasetDisplayEditHelper.setBizModel(this, bizModelId, true);

        List<DimInfo> dimInfoList = getDimInfo();

        List<TreeNode> treeNodeList = initTreeNode(dimInfoList, "init");

        // Unlike the new-record path, members are taken from the DTO's saved expression, so only
        // the dimensions used in that expression are checked and sent to the Vue control.
        Map<String, List<Map<String, String>>> dimAndMember = DataSetDisplayUtil.getExpressionDimInfo(dataSetDtoAfterNew);

        List<String> selectCustomDataList = DataSetDisplayUtil.getData(dataSetDtoAfterNew);

        String extendValue = getExtendColumn(dataSetDtoAfterNew);

        TreeView tree = (TreeView) getView().getControl("treeviewap");

        DataSetDisplayUtil.checkedTreeNode(treeNodeList, dimAndMember, selectCustomDataList, extendValue, tree);

        setReturnValComboAndVal(dataSetDtoAfterNew, treeNodeList, extendValue);

        buildOtherBasicComboEdit(dataSetDtoAfterNew);

        setOtherBasicInitValue(dataSetDtoAfterNew);

        List<DimInfo> selectDimInfoList = dimInfoList.stream().filter(dim -> dimAndMember.containsKey(dim.getShortNumber())).collect(Collectors.toList());

        // When the DTO data includes an organisation, the source-entity (SE) dimension is appended
        // so the Vue control shows it as well.
        if (SEUtils.hasOrg(dataSetDtoAfterNew.getData())) {
            selectDimInfoList.add(SEUtils.getSEDimInfo());
        }

        initCustomControl(selectDimInfoList, dataSetDtoAfterNew, dimAndMember);

        setErpressionField(dataSetDtoAfterNew);
    }


    /**
     * Single-valued BCM datasets only. Fills singleextendval with the extend-dimension children
     * whose ids are in the cached numeric-type set, mapping node id to node text. When extendValue
     * lists ids, e.g. "a,b", only nodes a and b are offered. With an empty extendValue the combo
     * is left with no items. The DTO value is then selected when it is not blank.
     */
    private void setReturnValComboAndVal(DatasetDto dataSetDto, List<TreeNode> treeNodeList, String extendValue) {
        String dataSetType = (String) getView().getFormShowParameter().getCustomParam("dataset_type");
        if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(dataSetType) && DataSetDisplayUtil.isBCMSrcType(dataSetDto)) {
            String extendNumTypeCache = getPageCache().get("extendnumbertype");
            if (Objects.nonNull(extendNumTypeCache)) {
                // extendnumbertype holds a JSON set of extend node ids with numeric types; without
                // it no combo items are built.
                Set<String> extendNumType = SerializationUtils.fromJsonString(extendNumTypeCache, Set.class);

                Map<String, String> singleExtendInfo = treeNodeList.stream().filter(treenode -> "extend".equals(treenode.getParentid()) && extendNumType.contains(treenode.getId()))
                        .collect(Collectors.toMap(t -> t.getId(), t -> t.getText()));

                ComboEdit singleExtenddCcomboEdit = (ComboEdit)getControl("singleextendval");

                if (Objects.nonNull(singleExtenddCcomboEdit)){
                    // Items are cleared first, so a combo that is not rebuilt below ends up empty
                    // rather than stale.
                    singleExtenddCcomboEdit.setComboItems(null);
                }
                if (StringUtils.isNotEmpty(extendValue)) {
                    String[] extendValues = extendValue.split(",");
                    // A value made only of commas splits into an empty array, in which case every
                    // numeric extend node is offered.
                    if (extendValues.length > 0) {
                        List<String> extendList = Arrays.asList(extendValues);
                        singleExtendInfo = treeNodeList.stream()
                                .filter(treenode -> "extend".equals(treenode.getParentid())
                                        && extendNumType.contains(treenode.getId()) && extendList.contains(treenode.getId()))
                                .collect(Collectors.toMap(t -> t.getId(), t -> t.getText()));
                    }

                    ComboEditUtil.buildComboEdit(singleExtendInfo, "singleextendval", getView());
                }
            }

            String fMoney = dataSetDto.getValue();
            if (Objects.nonNull(fMoney) && StringUtils.isNotBlank(fMoney)) {
                getModel().setValue("singleextendval", fMoney);
            }
        }
    }

    private void setErpressionField(DatasetDto dataSetDto) {
        DatasetUtil.buildDetails(dataSetDto);

        // The details string derived from the DTO is what detailfield shows.
        getModel().setValue("detailfield", dataSetDto.getDetails());
    }

    /**
     * Sends the selected dimensions and their members to the Vue control. It returns silently when
     * modelselect or sourcefrom is empty. An unset ebdataset is passed as "" rather than null.
     */
    protected void initCustomControl(List<DimInfo> selectDimInfoList, DatasetDto dataSetDto, Map<String, List<Map<String, String>>> dimAndMember) {

        String ebDataSet = getModel().getValue("ebdataset") == null ? "" : getModel().getValue("ebdataset").toString();

        if (getModel().getValue("modelselect") == null) {
            return;
        }

        Long modelSelectId = LongUtil.toLong(getModel().getValue("modelselect"));

        String dataSrcType = TypeConversionUtil.getStringValue("sourcefrom", getModel());

        if (StringUtils.isEmpty(dataSrcType)) {
            return;
        }
        List<Map<String, Object>> dimList = DataSetDisplayUtil.setDataInit(getView(), extSelects,
                selectDimInfoList, modelSelectId, ebDataSet, dataSrcType, dimAndMember, dataSetDto);

        String sourceFrom = TypeConversionUtil.getStringValue("sourcefrom", getModel());
        String typeSelect = TypeConversionUtil.getStringValue("typeselect", getModel());

        // For the template model type the Vue control is told the source is a CM template,
        // whatever sourcefrom holds.
        if (DatasetModelTypeEnum.TEMPLATE.getIndex().equals(typeSelect)) {
            sourceFrom = DataSrcTypeEnum.CM_TEMPLATE.getType();
        }

        CustomControl custom = (CustomControl) getView().getControl("customcontrolap");
        DataSetDisplayUtil.sendDataInitVue(dimList,
                PropsDataType.CASCADER_DATA_INIT.toString(), custom, sourceFrom, (String) getFormCustomParam("dataset_type"),
                getAllNumType());

    }

    /**
     * Returns the union of the numeric column ids cached under extendnumbertype and metanumtype. A
     * missing key adds nothing, so the result is an empty set when neither is cached.
     */
    protected Set<String> getAllNumType() {
        String extendNumType = getPageCache().get("extendnumbertype");

        String metaNumType = getPageCache().get("metanumtype");

        Set<String> resSet = new HashSet<>(10);

        if (Objects.nonNull(extendNumType)) {
            resSet.addAll(SerializationUtils.fromJsonString(extendNumType, Set.class));
        }

        if (Objects.nonNull(metaNumType)) {
            resSet.addAll(SerializationUtils.fromJsonString(metaNumType, Set.class));
        }

        return resSet;
    }

    /**
     * Empty override with no super call, so toolbar item clicks get no handling in this class.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {

    }

    /**
     * Writes the DTO's source type to sourcefrom after checking that DataSrcTypeEnum knows it.
     */
    private void setInitSourceFrom(DatasetDto dataSetDto) {
        String dataSrcType = dataSetDto.getDataSrcType();
        DataSrcTypeEnum typeEnum = DataSrcTypeEnum.getByType(dataSrcType);
        if (Objects.isNull(typeEnum)) {
            throw new KDBizException(ResManager.loadKDString("未知的数据源类型，暂不支持。", "DatasetSingleNewPlugin_56",
                    "epm-far-formplugin", new Object[0]));
        }

        getModel().setValue("sourcefrom", dataSrcType);
    }

    /**
     * 设置数据集模型下拉初始值
     */
    public void setModelSelectInitValue(DatasetDto dataSetDto, List<DynamicObject> dynamicObjectCollection) {
        // The model is selected only if its id is among the offered rows, so a model the user may
        // no longer use leaves modelselect unchanged. A null or zero id is skipped.
        Long modelSelectId = dataSetDto.getDataSrcId();
        if (Objects.nonNull(modelSelectId) && modelSelectId != 0L) {
            Boolean existModel = Boolean.FALSE;
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                if (modelSelectId.equals(dynamicObject.getLong("id"))) {
                    existModel = Boolean.TRUE;
                    break;
                }
            }
            if (existModel) {
                getModel().setValue("modelselect", modelSelectId);
            }
        }
        Long extendModelSelectId = dataSetDto.getExtendsModelId();
        // The extends model id is set without a membership check, whenever it is non-null and
        // non-zero.
        if (Objects.nonNull(extendModelSelectId) && extendModelSelectId != 0L) {
            getModel().setValue("extendmodelselect", extendModelSelectId);
        }
    }

    private void setOtherBasicInitValue(DatasetDto dataSetDto) {

        String dataSourceType = dataSetDto.getDataSrcType();
        // Group, order and top values are restored only for merge, report and EB model sources.
        // Default value and template expression are written for every source, including nulls.
        if (DataSrcTypeEnum.MERGE_MODEL.getType().equals(dataSourceType) || DataSrcTypeEnum.RPT_MODEL.getType().equals(dataSourceType)
                || DataSrcTypeEnum.EB_MODEL.getType().equals(dataSourceType)) {
            String groupBy = dataSetDto.getGroupBy();
            setGroupByValue(groupBy);

            String asc = dataSetDto.getAsc();
            setOrderValue(asc);

            Integer top = dataSetDto.getTop();

            // A top of zero or below, or null, leaves topfield untouched.
            if (top != null && top > 0) {
                getModel().setValue("topfield", top);
            }

        }
        getModel().setValue("dimdefaultvalue", dataSetDto.getDefValue());
        getModel().setValue("textareafield",dataSetDto.getTempExpression());
    }

    protected void setOrderValue(String asc) {
        if (Objects.nonNull(asc)) {
            getModel().setValue("orderby", asc);
        }
    }

    /**
     * Drops blank entries from a comma list before storing it. For example "E, ,P," splits into E,
     * " ", P (Java drops the trailing empty part) and is stored as "E,P". An empty input sets
     * groupby to null.
     */
    private void setGroupByValue(String groupBy) {
        if (StringUtils.isEmpty(groupBy)) {
            IDataModel dataModel = getModel();
            dataModel.setValue("groupby", null);

        } else {
            String[] all = groupBy.split(",");
            String newvalue = Arrays.stream(all).filter(s -> StringUtils.isNotEmpty(s) && StringUtils.isNotEmpty(s.trim()))
                    .collect(Collectors.joining(","));
            IDataModel dataModel = getModel();
            dataModel.setValue("groupby", newvalue);
        }
    }

    /**
     * Builds the group and order combos from the dimensions named in the saved expression, plus SE
     * when the data includes an organisation. A null expression gives an empty list. The order
     * combo gets its own copy, so the two combos never share one list.
     */
    private void setFixFieldFlexPanelapComboEdit(String expression, String groupBy, String orderBy, String data) {
        List<String> dims = Lists.newArrayListWithExpectedSize(11);
        if (Objects.nonNull(expression)) {
            dims = DatasetExpressionHelper.getExpressionDimList(expression, getDMModelId(), null);
            if (SEUtils.hasOrg(data)) {
                dims.add("SE");
            }
        }
        List<String> orderDimList = new ArrayList<>(dims);
        setGroupComboEdit(dims);

        setOrderComboEdit(orderDimList, orderBy, groupBy);

    }


    /**
     * With a groupby that holds at least one non-blank entry, the order options become the groupby
     * entries that are also in dims, in groupby order; otherwise all dims are offered. The saved
     * orderBy is then filtered to those options. Example: dims [E,P,SE], groupby "P,X", orderBy
     * "E,P" gives options [P] and value "P".
     */
    private void setOrderComboEdit(List<String> dims, String orderBy, String groupby) {

        if (!StringUtils.isEmpty(groupby) && !Arrays.stream(groupby.split(","))
                .allMatch(s -> StringUtils.isEmpty(s) || StringUtils.isEmpty(s.trim()))) {
            String[] scope = groupby.split(",");
            List<String> allDims = dims;
            dims = Arrays.stream(scope).filter(
                            s -> StringUtils.isNotEmpty(s) && StringUtils.isNotEmpty(s.trim()) && allDims.contains(s))
                    .collect(Collectors.toList());
            buildComboEdit(dims, "orderfield");
        } else {
            buildComboEdit(dims, "orderfield");
        }

        if (!StringUtils.isEmpty(orderBy)) {
            String[] all = orderBy.split(",");
            List<String> finalDims = dims;
            String newvalue = Arrays.stream(all).filter(
                            s -> StringUtils.isNotEmpty(s) && finalDims.contains(s) && StringUtils.isNotEmpty(s.trim()))
                    .collect(Collectors.joining(","));
            getModel().setValue("orderfield", newvalue);
        } else {
            // An empty orderBy clears the field rather than leaving a previous value.
            getModel().setValue("orderfield", null);
        }
    }

    private void setGroupComboEdit(List<String> dims) {
        buildComboEdit(dims, "groupby");
    }


    /**
     * EB sources only. The dataset combo is refilled for the selected model, or emptied when no
     * model is selected. The existextednmodelitem flag is then removed, so EB forms end up without
     * it even if setExtendsModelSelectComboEdit set it just before.
     */
    private void buildEBDataSetCombo() {
        String dataSrcType = (String) getModel().getValue("sourcefrom");
        if (DataSrcTypeEnum.EB_MODEL.getType().equals(dataSrcType)) {
            if (Objects.nonNull(getModel().getValue("modelselect"))) {
                Long dataSrcId = Long.parseLong((String) getModel().getValue("modelselect"));
                setEBDataSetComboEdit(dataSrcId);
            } else {
                setEBDataSetComboEdit(null);
            }
            getPageCache().remove("existextednmodelitem");
        }
    }

    private void buildOtherBasicComboEdit(DatasetDto dataSetDto) {
        String dataSrcType = (String) getModel().getValue("sourcefrom");
        // CM template sources have no group or order combos; all other sources build them only for
        // multi-row datasets with a DTO.
        if (DataSrcTypeEnum.CM_TEMPLATE.getType().equals(dataSrcType)) {
            return;
        }

        String dataSetType = (String) getView().getFormShowParameter().getCustomParam("dataset_type");
        if (Objects.nonNull(dataSetDto) && DataSetTypeEnum.MULTIPLE_ROW.getType().equals(dataSetType)) {
            setFixFieldFlexPanelapComboEdit(dataSetDto.getTempExpression(), dataSetDto.getGroupBy(), dataSetDto.getOrderBy(), dataSetDto.getData());
        }

    }

    /**
     * Fills modelselect with the models the current source type may use and returns the same rows.
     * Callers use them to check whether a saved model is still offered.
     */
    public List<DynamicObject> buildModelComboEdit() {
        IModel sourceModelType = DataSetDisplayUtil.getSourceModelType(getModel(), dataSetOperate);

        List<DynamicObject> dynamicObjectCollection = sourceModelType.getUseModels();

        ComboEdit comboEdit = (ComboEdit) getControl("modelselect");

        DataSetDisplayUtil.buildDataSrcIdComboEdit(comboEdit, dynamicObjectCollection);

        return dynamicObjectCollection;
    }

    /**
     * Runs after the source type changes: caption, model list, source-dependent settings, model
     * value reset, dimension cache removal and visibility, in that order.
     */
    protected void sourceFromChanged(String sourceFrom) {
        changeModelSelectCaption(sourceFrom);

        buildModelComboEdit();

        setSourceFromPropertyChanged();

        setModelValueNull();

        clearVarPanel();

        setVisibleWithSource();

    }

    /**
     * Runs after a valid model is chosen. It rebuilds the extend-model, EB-dataset and EMR combos,
     * clears extendmodelselect and the tree, then repopulates per source. Merge and report models
     * get a fresh tree with default members, a Vue init and measure value FMONEY. EB models only
     * get FMONEY, and any other source drops the dimension cache.
     */
    protected void modelSelectChanged(DatasetDto dataSetDto) {
        setSourceFromPropertyChanged();

        setExtendsModelSelectComboEdit();

        buildEBDataSetCombo();

        EMRDatasetDisplayEditHelper.buildEMRBizModelCombo(this);

        String ebDataSetId = dataSetDto.getEbDataset();
        if (Objects.nonNull(ebDataSetId) && StringUtils.isNotBlank(ebDataSetId)) {
            getModel().setValue("ebdataset", ebDataSetId);
        }

        Long emrBizModelId = dataSetDto.getBizModelId();
        if (LongUtil.isvalidLong(emrBizModelId)) {
            EMRDatasetDisplayEditHelper.setBizModel(this, emrBizModelId, false);
        }

        buildOtherBasicComboEdit(dataSetDto);

        String dataSrcType = (String) getModel().getValue("sourcefrom");

        TreeView tree = (TreeView) getView().getControl("treeviewap");

        getModel().setValue("extendmodelselect", null);

        tree.deleteAllNodes();

        if (DataSrcTypeEnum.MERGE_MODEL.getType().equals(dataSrcType) || DataSrcTypeEnum.RPT_MODEL.getType().equals(dataSrcType)) {
            Long modelSelectId = LongUtil.toLong(getModel().getValue("modelselect"));
            List<DimInfo> getDimInfo = getDimInfo();
            List<TreeNode> treeNodes = initTreeNode(getDimInfo, "propertychanged");
            // The model type is derived from the source type and the model id, and picks the
            // strategy that supplies the default members.
            String type = DisModelTypeEnum.getModelType(dataSrcType, modelSelectId).getType();
            Map<String, List<Map<String, String>>> dimAndMember = DataSetDisplayUtil.initDimAndMember(new ModelStrategyEx(modelSelectId, type), getDimInfo, type);

            DataSetDisplayUtil.checkedTreeNode(treeNodes, dimAndMember, Collections.emptyList(), "", tree);

            dataSetDto.setValue("FMONEY");
            initCustomControl(getDimInfo, dataSetDto, dimAndMember);
            // Group, order, top and value fields from the previous model are cleared before
            // singlevalue is set to FMONEY.
            setExtendFiledValue();
            getModel().setValue("singlevalue", "FMONEY");
        } else if (DataSrcTypeEnum.EB_MODEL.getType().equals(dataSrcType)) {
            getModel().setValue("singlevalue", "FMONEY");
        } else {
            clearVarPanel();
        }
    }

    protected void buildTemplateCombo() {
        Object datasrcid = getModel().getValue("modelselect");
        Long modelSelectId = LongUtil.toLong(datasrcid);
        ComboEdit comboEdit = (ComboEdit) getControl("template");
        DataSetDisplayUtil.buildTemplateCombo(comboEdit, modelSelectId);
    }

    private void clearVarPanel() {
        // Drops the cached dimension info so that the next build reloads it.
        getPageCache().remove("diminfocache");
    }

    /**
     * Central change handler. isChanged is set in the page cache for every property, even ones
     * with no case below. Each call starts from a new empty DatasetDto, so helpers that read from
     * the DTO see only what this call puts into it.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();


        Object value = getModel().getValue(propertyName);

        DatasetDto dataSetDto = new DatasetDto();

        String sourceFrom = (String) getModel().getValue("sourcefrom");

        CustomControl custom = (CustomControl) getView().getControl("customcontrolap");

        TreeView tree = (TreeView) getView().getControl("treeviewap");

        getPageCache().put("isChanged", "true");

        switch (propertyName) {

            case "sourcefrom":
                // A cleared source returns right away, after isChanged has already been set.
                if (StringUtils.isEmpty(sourceFrom)) {

                    return;
                }
                // Type, template and area items belong to the old source, so they are cleared
                // before the new model list is built.
                clearComboEdit("typeselect", "template", "area");

                sourceFromChanged(sourceFrom);

                // Removes the rootnode cache, which tree-check handling reads to find parents and
                // first-level dimensions.
                removePageCache();

                setFormShowCustomParam("");

                tree.setMulti(true);

                getView().setVisible(Boolean.TRUE, new String[]{"bcmiscdata", "template", "area","extendmodelselect", "globalvarselect", "dimdefaultvalue","fieldpanelap"});

                setVisibleWithSource();

                // The Vue control is cleared and typeselect set to null, so the user must pick a
                // model and a type again.
                DataSetDisplayUtil.sendToVue(PropsDataType.CASCADER_DATA_CLEAR.toString(), custom);

                getView().setVisible(Boolean.FALSE, new String[]{"datasettableflexpanelap"});

                getModel().setValue("detailfield", null);
                getModel().setValue("typeselect", null);
                break;
            case "modelselect":
                // A value that is not a valid long id, such as an empty selection, is ignored.
                if (!LongUtil.isvalidLong(value)) {

                    return;
                }
                buildTypeComboEdit(sourceFrom);

                DataSetDisplayUtil.sendToVue(PropsDataType.CASCADER_DATA_CLEAR.toString(), custom);

                modelSelectChanged(dataSetDto);

                propertyChangedCombo(true);

                setVisibleWithSource();

                setFormShowCustomParam("");

                getModel().setValue("detailfield", null);

                // ISC metadata sources have no model types, so typeselect is cleared; every other
                // source goes back to the default type.
                if (DataSrcTypeEnum.ISC_METADATA.getType().equals(sourceFrom)) {

                    getModel().setValue("typeselect", null);
                } else {

                    getModel().setValue("typeselect", DatasetModelTypeEnum.DEFAULT.getIndex());
                }

                break;
            case "typeselect":

                if (Objects.isNull(value)) {
                    return;
                }

                // ISC metadata, EB and EMR sources keep their tree and combos when the type
                // changes.
                if (DataSrcTypeEnum.ISC_METADATA.getType().equals(sourceFrom)
                        || DataSrcTypeEnum.EB_MODEL.getType().equals(sourceFrom) || DataSrcTypeEnum.EMR_MODEL.getType().equals(sourceFrom)) {
                    return;
                }

                String typeSelect = value.toString();

                tree.deleteAllNodes();

                DataSetDisplayUtil.sendToVue(PropsDataType.CASCADER_DATA_CLEAR.toString(), custom);

                // The template, area, extend-model, ISC data and top values are cleared and their
                // controls hidden. Each type branch below then shows only what it needs.
                clearValue("extendmodelselect", "template", "bcmiscdata", "area", "topfield");
                clearComboEdit("groupby", "orderfield");

                getView().setVisible(Boolean.TRUE, new String[]{"btn_cat_formula"});

                getView().setVisible(Boolean.FALSE,
                        new String[]{"bcmiscdata", "template", "area","extendmodelselect", "globalvarselect", "dimdefaultvalue"});

                tree.setMulti(true);

                // Default type: the tree and the Vue control are rebuilt from the model's default
                // members, the way modelSelectChanged does for merge and report models.
                if (DatasetModelTypeEnum.DEFAULT.getIndex().equals(value.toString())) {

                    getView().setVisible(true, new String[]{"globalvarselect"});

                    Long modelSelectId = LongUtil.toLong(getModel().getValue("modelselect"));
                    List<DimInfo> getDimInfo = getDimInfo();
                    List<TreeNode> treeNodes = initTreeNode(getDimInfo, "propertychanged");
                    String dataSrcType = (String) getModel().getValue("sourcefrom");
                    String type = DisModelTypeEnum.getModelType(dataSrcType, modelSelectId).getType();
                    Map<String, List<Map<String, String>>> dimAndMember = DataSetDisplayUtil.initDimAndMember(new ModelStrategyEx(modelSelectId, type), getDimInfo, type);

                    DataSetDisplayUtil.checkedTreeNode(treeNodes, dimAndMember, Collections.emptyList(), "", tree);

                    dataSetDto.setValue("FMONEY");
                    initCustomControl(getDimInfo, dataSetDto, dimAndMember);
                    setExtendFiledValue();
                    propertyChangedCombo(true);

                    getModel().setValue("singlevalue", "FMONEY");
                } else if (DatasetModelTypeEnum.EXTEND.getIndex().equals(value.toString())) {


                    getView().setVisible(false, new String[]{"template", "area", "bcmiscdata","globalvarselect"});


                    getView().setVisible(true, new String[]{"extendmodelselect"});

                    clearValue("template", "area", "bcmiscdata","extendmodelselect");

                    propertyChangedCombo(true);

                    setExtendFiledValue();

                } else if (DatasetModelTypeEnum.TEMPLATE.getIndex().equals(value.toString())) {
                    getView().setVisible(Boolean.FALSE, new String[]{"btn_cat_formula"});

                    buildTemplateCombo();
                    getView().setVisible(true, new String[]{"template", "area"});

                    tree.setMulti(false);
                } else if (DatasetModelTypeEnum.INTEGRATION.getIndex().equals(typeSelect)) {
                    setExtendFiledValue();

                    getView().setVisible(Boolean.TRUE, new String[]{"bcmiscdata","globalvarselect"});
                }
                break;
            case "ebdataset":
                // A cleared EB dataset is ignored; otherwise the measure node is checked and the
                // Vue control receives the EB extend dimension.
                Object ebDatasetVal = getModel().getValue("ebdataset");
                if (Objects.isNull(ebDatasetVal)) {
                    return;
                }
                ebDataSetChanged();

                DataSetDisplayUtil.sendToVue(PropsDataType.CASCADER_DATA_CLEAR.toString(), custom);

                setFormShowCustomParam("");

                // isModelSelect=false lets propertyChangedCombo rebuild the group and order combos
                // for EB sources too.
                propertyChangedCombo(false);

                sendEBCustom(custom, sourceFrom);

                break;
            case "emrbizmodel":
                EMRDatasetDisplayEditHelper.initArea(this);
                break;
            case "extendmodelselect":
                Boolean existExtendModel = Boolean.TRUE;
                // An empty string means the extend model was cleared. The value then goes back to
                // FMONEY and the extend flag is removed. Any other value that is not a valid long
                // stops here.
                if ("".equals(value)) {
                    existExtendModel = Boolean.FALSE;
                    dataSetDto.setValue("FMONEY");
                    getPageCache().remove("existextednmodelitem");
                } else if (!LongUtil.isvalidLong(value)) {
                    return;
                }

                getView().setVisible(Boolean.TRUE, new String[]{"globalvarselect"});

                // The flag is put back as "true" in both cases, including right after an empty
                // selection removed it.
                getPageCache().put("existextednmodelitem", "true");

                DataSetDisplayUtil.sendToVue(PropsDataType.CASCADER_DATA_CLEAR.toString(), custom);

                List<DimInfo> dimInfo = getDimInfo();

                // The members are loaded through the CM model type whatever the source type is.
                ModelStrategyEx modelStrategyEx = new ModelStrategyEx(LongUtil.toLong(getModel().getValue("modelselect")), DisModelTypeEnum.CM.getType());

                Map<String, List<Map<String, String>>> dimAndMember = DataSetDisplayUtil.initDimAndMember(modelStrategyEx, dimInfo, ModelSourceEnum.CM.getType());

                setFmoneyFiledWhenExtendChanged(existExtendModel, dataSetDto, value);

                List<String> selectCustomDataList = Lists.newArrayListWithExpectedSize(1);

                List<TreeNode> treeNodes = initTreeNode(dimInfo, "init");

                DataSetDisplayUtil.checkedTreeNode(treeNodes, dimAndMember, selectCustomDataList, "", tree);

                initCustomControl(dimInfo, dataSetDto, dimAndMember);

                propertyChangedCombo(false);
                // The source type is copied into the DTO so that setReturnValComboAndVal's BCM
                // check can see it. The empty extend value leaves singleextendval without items.
                dataSetDto.setDataSrcType(sourceFrom);
                setReturnValComboAndVal(dataSetDto, treeNodes, "");
                setFormShowCustomParam("");
                getModel().setValue("detailfield", null);
                break;
            case "groupby":
                String dataSrcType = TypeConversionUtil.getStringValue("sourcefrom", getModel());
                String selectType = TypeConversionUtil.getStringValue("typeselect", getModel());
                // ISC metadata, voucher and CSV sources return without touching the order combo.
                if (DataSrcTypeEnum.ISC_METADATA.getType().equals(dataSrcType) || DataSrcTypeEnum.EPM_VOUCHER.getType().equals(dataSrcType) || DataSrcTypeEnum.INTEGRATED_DATA_SOURCE.getType().equals(selectType) || DataSrcTypeEnum.CSV.getType().equals(dataSrcType)) {
                    return;
                }
                String stringValue = TypeConversionUtil.getStringValue("groupby", getModel());

                // A non-blank groupby restricts the order options and value to its entries. An
                // empty one offers the dimensions checked in the tree instead.
                if (StringUtils.isNotBlank(stringValue)) {
                    List<String> strings = Arrays.stream(stringValue.split(",")).filter(t -> StringUtils.isNotBlank(t.trim())).collect(Collectors.toList());
                    buildComboEdit(strings, "orderfield");
                    ComboEditUtil.buildComboEditValue(strings, "orderfield", getModel());

                } else {
                    List<Map<String,Object>> selectNodes = tree.getTreeState().getSelectedNodes();
                    List<String> groupByList =getTreeList(selectNodes, OPERATEFROM[0]);
                    buildComboEdit(groupByList, "orderfield");
                }
                break;

        }
    }


    /**
     * EB datasets expose a single "extend" pseudo-dimension with one measure property, FMONEY.
     * This method sends that one-element dimension list to the Vue control as its init data.
     */
    private void sendEBCustom(CustomControl custom, String sourceFrom) {
        List<Map<String, Object>> dimList = Lists.newArrayListWithExpectedSize(11);

        Map<String, Object> responseData = Maps.newHashMapWithExpectedSize(6);
        DimInfo dim = new DimInfo();
        dim.setNumber("extend");
        dim.setName(ResManager.loadKDString("拓展维", "DataSetDisplayPlugin_2", "epm-far-formplugin", new Object[0]));

        responseData.put("dimInfo", dim);

        DatasetPropertyVo propertyVo = new DatasetPropertyVo();
        propertyVo.setId("FMONEY");
        propertyVo.setNumber("FMONEY");
        propertyVo.setType(ColumnTypeEnum.MEASURE.getCode());
        propertyVo.setSource("extend");
        propertyVo.setName(ResManager.loadKDString("度量值", "DatasetMultiLineShowPlugin_0",
                "epm-far-formplugin", new Object[0]));

        List<DatasetPropertyVo> propertyVos = Lists.newArrayListWithExpectedSize(1);
        propertyVos.add(propertyVo);

        responseData.put("input", propertyVos);
        dimList.add(responseData);
        DataSetDisplayUtil.sendDataInitVue(dimList, PropsDataType.CASCADER_DATA_INIT.toString(), custom, sourceFrom, (String) getFormCustomParam("dataset_type"), getAllNumType());
    }

    /**
     * Multi-row datasets only. Offers every dimension that has default members in both the group
     * and order combos. Because && binds tighter than ||, merge and report sources always qualify,
     * while EB sources qualify only when isModelSelect is false.
     */
    private void propertyChangedCombo(boolean isModelSelect) {
        String dataSetType = (String) getView().getFormShowParameter().getCustomParam("dataset_type");
        if (DataSetTypeEnum.MULTIPLE_ROW.getType().equals(dataSetType)) {
            String modelDataSrcType = (String) getModel().getValue("sourcefrom");

            if (DataSrcTypeEnum.MERGE_MODEL.getType().equals(modelDataSrcType) || DataSrcTypeEnum.RPT_MODEL.getType().equals(modelDataSrcType)
                    || DataSrcTypeEnum.EB_MODEL.getType().equals(modelDataSrcType) && !isModelSelect) {

                List<DimInfo> getDimInfo = getDimInfo();

                Long modelSelectId = LongUtil.toLong(getModel().getValue("modelselect"));

                String type = DisModelTypeEnum.getModelType(modelDataSrcType, modelSelectId).getType();

                Map<String, List<Map<String, String>>> dimAndMember = DataSetDisplayUtil.initDimAndMember(new ModelStrategyEx(modelSelectId, type), getDimInfo, type);

                List<DimInfo> selectDimInfoList = getDimInfo.stream().filter(dim -> dimAndMember.containsKey(dim.getShortNumber())).collect(Collectors.toList());

                List<String> collect = selectDimInfoList.stream().map(DimInfo::getShortNumber).collect(Collectors.toList());

                buildComboEdit(collect,"groupby");
                buildComboEdit(collect,"orderfield");
            }
        }
    }

    /**
     * Clears the dependent fields, then either resets singlevalue to FMONEY (no extend model) or
     * stores the extend model id on the DTO. The visibility of the two value fields is then
     * switched to match.
     */
    private void setFmoneyFiledWhenExtendChanged(Boolean existExtendModel, DatasetDto dto, Object value) {
        setExtendFiledValue();

        if (!existExtendModel) {
            getModel().setValue("singlevalue", "FMONEY");
        } else {
            dto.setExtendsModelId(LongUtil.toLong(value));
        }
        setExtendsModelAndMoneyVisible(existExtendModel);
    }

    /**
     * Each of the five fields is written only when it currently holds a value, so fields that are
     * already empty get no setValue call.
     */
    private void setExtendFiledValue() {
        if (Objects.nonNull(getModel().getValue("singlevalue"))) {
            getModel().setValue("singlevalue", null);
        }

        if (Objects.nonNull(getModel().getValue("groupby"))) {
            getModel().setValue("groupby", null);
        }

        if (Objects.nonNull(getModel().getValue("orderfield"))) {
            getModel().setValue("orderfield", null);
        }
        if (Objects.nonNull(getModel().getValue("topfield"))) {
            getModel().setValue("topfield", null);
        }

        if (Objects.nonNull(getModel().getValue("singleextendval"))) {
            getModel().setValue("singleextendval", null);
        }
    }

    /**
     * @param sourceFrom 操作来源 treenodecheck为操作维度；其他为操作组别
     */
    private List<String> getTreeList(List<Map<String, Object>> selectNodes,String sourceFrom) {
        // Converts checked tree nodes into dimension short numbers for the group/order combos,
        // using an id-to-short-number map of the model's dimensions plus SE. Because the ids are
        // collected into a set, the order of the result is not fixed.
        Long modelSelectId = LongUtil.toLong(getModel().getValue("modelselect"));

        String dataSrcType = TypeConversionUtil.getStringValue("sourcefrom", getModel());

        String type = DisModelTypeEnum.getModelType(dataSrcType, modelSelectId).getType();

        List<DimensionInfo> dimList = new ModelStrategyEx(modelSelectId, type).getDim().getDimList();

        dimList.add(SEUtils.getSEDimensionInfo());

        // Collectors.toMap throws on duplicate dimension ids. A selected id that is missing from
        // the map makes idMap.get return null and the p1 access throw.
        Map<Long, Pair<String, String>> idMap = dimList.stream().collect(Collectors.toMap(DimensionInfo::getId, t -> new Pair(t.getShortNumber(), t.getName())));

        Set<Long> dimIds = Sets.newHashSetWithExpectedSize(selectNodes.size());
        // treenodecheck mode keeps nodes that are neither extend nor under extend and that are
        // parents or direct children of root. The other mode keeps root children whose id does not
        // start with "extend".
        if ("treenodecheck".equals(sourceFrom)) {
            dimIds = selectNodes.stream().filter(
                            t -> !(t.get("id").equals("extend")) && !(t.get("parentid").equals("extend")) &&
                                    (Objects.nonNull(t.get("isParent")) && Boolean.parseBoolean(t.get("isParent").toString())
                                            || Objects.nonNull(t.get("parentid")) && t.get("parentid").equals("root")))
                    .map(t -> LongUtil.toLong(t.get("id"))).collect(Collectors.toSet());
        }else {
            dimIds = selectNodes.stream().filter(
                            t -> !((String)t.get("id")).startsWith("extend")
                                    && t.get("parentid").equals("root"))
                    .map(t -> LongUtil.toLong(t.get("id"))).collect(Collectors.toSet());
        }

        List<String> groupByList = dimIds.stream().map(t -> idMap.get(t).p1).collect(Collectors.toList());
        return groupByList;
    }

    /**
     * Single-valued datasets swap singlevalue for singleextendval when an extend model exists.
     * Multi-row datasets only hide singlevalue.
     */
    private void setExtendsModelAndMoneyVisible(Boolean existExtendModel) {
        String dataSetType = (String) getView().getFormShowParameter().getCustomParam("dataset_type");
        if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(dataSetType)) {
            getView().setVisible(!existExtendModel, new String[]{"singlevalue"});
            getView().setVisible(existExtendModel, new String[]{"singleextendval"});

        } else if (DataSetTypeEnum.MULTIPLE_ROW.getType().equals(dataSetType)) {
            getView().setVisible(!existExtendModel, new String[]{"singlevalue"});

        }
    }

    private void removePageCache() {
        getView().getPageCache().remove("rootnode");
    }

    /**
     * Rebuilds the tree for the chosen EB dataset and checks only the node with id "fmoney", so
     * the measure starts out selected.
     */
    private void ebDataSetChanged() {
        List<DimInfo> dimInfoList = getDimInfo();

        List<TreeNode> treeNodeList = initTreeNode(dimInfoList, "propertychanged");

        List<TreeNode> selectNode = treeNodeList.stream().filter(treenode -> "fmoney".equals(treenode.getId())).collect(Collectors.toList());

        TreeView tree = (TreeView) getView().getControl("treeviewap");

        tree.checkNodes(selectNode);
    }

    /**
     * With no model (id 0) the extend model combo is emptied. Otherwise it is filled with the
     * extend models the dimension service returns for the source and model. existextednmodelitem
     * is kept in step, set when any exist and removed when none do.
     */
    public void setExtendsModelSelectComboEdit() {
        IDataModel dataModel = getModel();

        Long modelId = dataSetOperate.getLongValue("modelselect", dataModel);
        if (modelId == 0) {
            ComboEdit comboEdit = (ComboEdit) getControl("extendmodelselect");
            comboEdit.setComboItems(null);
        } else {
            String dataSrcType = (String) dataModel.getValue("sourcefrom");
            List<Tuple<String, String, String>> data = fidmDimService.getExtendsModel(dataSrcType, modelId);

            if (data.size() > 0) {
                getPageCache().put("existextednmodelitem", "true");
            } else {
                getPageCache().remove("existextednmodelitem");
            }

            dataSetOperate.buildComboEditForTuple(this.getView(), data, "extendmodelselect");
        }
    }

    /**
     * Loads the EB datasets of the model with the model's shownumber and lists each as
     * name/number. An empty result gives an empty list, and an invalid id sets null items.
     */
    private void setEBDataSetComboEdit(Long dataSrcId) {
        ComboEdit comboEdit = (ComboEdit) getControl("ebdataset");
        if (LongUtil.isvalidLong(dataSrcId)) {
            DynamicObject model = ModelStrategy.getStrategy(DisModelTypeEnum.EB).getModel(dataSrcId);
            List<EbDataset> datasets = EbServiceHelper.getDataset(model.getString("shownumber"));
            List<ComboItem> items = Lists.newArrayListWithExpectedSize(datasets.size());
            if (CollectionUtils.isEmpty(datasets)) {
                comboEdit.setComboItems(items);
                return;
            }

            for (EbDataset data : datasets) {
                items.add(new ComboItem(new LocaleString(data.getName()), data.getNumber()));
            }
            comboEdit.setComboItems(items);
        } else {
            comboEdit.setComboItems(null);
        }
    }

    /**
     * Integration-type forms ignore tree checks. Of the other sources, only merge, report and EB
     * models react to them.
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        /*集成类型不处理树节点勾选*/
        if (Objects.nonNull(getModel().getValue("typeselect"))) {
            String typeSelect = (String) getModel().getValue("typeselect");
            if (DatasetModelTypeEnum.INTEGRATION.getIndex().equals(typeSelect)) {
                return;
            }
        }
        String sourceFrom = (String) getModel().getValue("sourcefrom");

        if (DataSrcTypeEnum.MERGE_MODEL.getType().equals(sourceFrom) || DataSrcTypeEnum.RPT_MODEL.getType().equals(sourceFrom) || DataSrcTypeEnum.EB_MODEL.getType().equals(sourceFrom)) {
            dimTreeNodeCheck(treeNodeCheckEvent);
        }
    }

    /**
     * Handles one check or uncheck. It rebuilds the group/order combos for dimension nodes and the
     * single-value combo for extend children. It then sends the Vue control the checked nodes, the
     * clicked node, first-level dimension order and, on check, the clicked dimension's member
     * data. When nothing remains checked, the Vue control is reset to empty init data.
     */
    private void dimTreeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        List<Map<String, Object>> selectNodeList = ((TreeView) treeNodeCheckEvent.getSource()).getTreeState().getSelectedNodes();

        String dataSrcType = (String) getModel().getValue("sourcefrom");
        if (DataSrcTypeEnum.EB_MODEL.getType().equals(dataSrcType)) {
            // EB trees are flat, so every checked node is marked as a parent in place.
            // getTreeList's treenodecheck filter then accepts it as a dimension.
            selectNodeList = selectNodeList.stream().peek(
                    node -> node.put("isParent", true)
            ).collect(Collectors.toList());
        }

        String nodeId = String.valueOf(treeNodeCheckEvent.getNodeId());

        String parentNodeId = String.valueOf(treeNodeCheckEvent.getParentNodeId());

        Boolean checked = treeNodeCheckEvent.getChecked();

        Map<String, List<Map<String, Object>>> dimResult = null;

        // Group and order are rebuilt for dimension nodes only. Clicks on the extend node, its
        // children or the fmoney node skip this step.
        if (!"extend".equals(parentNodeId) && !"extend".equals(nodeId) && !"fmoney".equals(nodeId)) {

            buildGroupAndOrderAfterTreeClick(selectNodeList);
        }
        if ("extend".equals(parentNodeId)) {
            String dataSetType = (String) getView().getFormShowParameter().getCustomParam("dataset_type");
            if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(dataSetType)) {
                // Single-valued datasets offer the checked numeric extend children as value
                // choices. Multi-row datasets refresh the order combo instead.
                setSingleExtend(selectNodeList, checked, nodeId);
            } else {
                // 过滤拓展维
                List<String> groupByList = getTreeList(selectNodeList, OPERATEFROM[1]);
                String stringValue = TypeConversionUtil.getStringValue("groupby", getModel());
                buildOrderComboAfterTreeClick(selectNodeList, groupByList, stringValue);
            }
        }

        if (!CollectionUtils.isEmpty(selectNodeList)) {
            if (checked) {

                // Only a check computes member data; on uncheck dim stays null and the Vue control
                // receives the remaining checked nodes.
                dimResult = getDimResult(selectNodeList, nodeId, parentNodeId, dimResult);

            }

            JSONObject dataObj = new JSONObject();
            dataObj.put("dim", dimResult);

            // The first-level order comes from the cached rootnode, so the Vue control can sort
            // dimensions the same way the tree does.
            List<String> firstNodeList = getSortedFirstNodeIds();

            dataObj.put("sorteddimid", firstNodeList);

            dataObj.put("isChecked", checked);

            dataObj.put("checkedNodes", selectNodeList);

            dataObj.put("clickNodeId", nodeId);

            dataObj.put("sourcefrom", TypeConversionUtil.getStringValue("sourcefrom", getModel()));

            dataObj.put("dataType", PropsDataType.CASCADER_TREENODE_CHECK.toString());

            dataObj.put("t", TimeServiceHelper.now());

            CustomControl custom = (CustomControl) getView().getControl("customcontrolap");
            DataSetDisplayUtil.sendToVue(dataObj, custom);

        } else {
            String sourceFrom = TypeConversionUtil.getStringValue("sourcefrom", getModel());
            CustomControl custom = (CustomControl) getView().getControl("customcontrolap");

            DataSetDisplayUtil.sendDataInitVue(null, PropsDataType.CASCADER_DATA_INIT.toString(), custom, sourceFrom, (String) getFormCustomParam("dataset_type"), getAllNumType());

        }
    }

    /**
     * Offers the checked extend children whose ids are in the cached numeric set as
     * singleextendval items. When the node just unchecked is the current value, the value is
     * cleared. Without the cache nothing changes.
     */
    private void setSingleExtend(List<Map<String, Object>> selectNodeList, Boolean checked, String nodeId) {
        String extendNumTypeCache = getPageCache().get("extendnumbertype");

        if (Objects.nonNull(extendNumTypeCache)) {
            Set<String> extendNumType = SerializationUtils.fromJsonString(extendNumTypeCache, Set.class);
            Map<String, String> singleExtendInfo = selectNodeList.stream().filter(
                            a -> "extend".equals(a.get("parentid"))
                                    && extendNumType.contains(a.get("id")))
                    .collect(Collectors.toMap(t -> (String) t.get("id"), t -> (String) t.get("text")));
            ComboEditUtil.buildComboEdit(singleExtendInfo, "singleextendval", getView());
            // 取消勾选当前取值项时清空取值
            String currentSingleExtendVal = (String) getModel().getValue("singleextendval");

            if (!checked && Objects.equals(currentSingleExtendVal, nodeId)) {
                getModel().setValue("singleextendval", null);
            }
        }
    }

    /**
     * Collects the entries for the clicked node and converts them into dimension member data. If
     * the node's parent is not checked and is neither root nor extend, the parent is checked in
     * the tree and appended to selectNodeList first, so the Vue payload lists it too. For the
     * extend node the incoming dimResult is returned unchanged.
     */
    private Map<String, List<Map<String, Object>>> getDimResult(List<Map<String, Object>> selectNodeList, String nodeId, String parentNodeId, Map<String, List<Map<String, Object>>> dimResult) {
        List<Map<String, Object>> collect = selectNodeList.stream().filter(
                        a -> nodeId.equals(a.get("id")))
                .collect(Collectors.toList());

        Optional optional = selectNodeList.stream()
                .filter(c -> String.valueOf(c.get("id")).equals(parentNodeId)).findAny();

        // Optional.empty() equals only an empty Optional, so this is true exactly when no checked
        // node matches the parent id.
        if (Optional.empty().equals(optional) && !"root".equals(parentNodeId) && !"extend".equals(parentNodeId)) {
            addParentTreeNode(parentNodeId, selectNodeList);
        }
        if (!"extend".equals(nodeId)) {
            JSONArray jsonArray = new JSONArray();
            jsonArray.addAll(collect);
            List<CheckTreeNodeInfo> list = jsonArray.toJavaList(CheckTreeNodeInfo.class);
            dimResult = conversionData(list);
        }
        return dimResult;
    }

    /**
     * Multi-row datasets only. With no checked nodes both combos are cleared. Otherwise groupby is
     * rebuilt from the checked dimensions and its value set, and the order combo follows the
     * resulting groupby.
     */
    private void buildGroupAndOrderAfterTreeClick(List<Map<String, Object>> selectNodeList) {
        String dataSetType = (String) getView().getFormShowParameter().getCustomParam("dataset_type");
        if (!DataSetTypeEnum.MULTIPLE_ROW.getType().equals(dataSetType)) {
            return;
        }
        if (CollectionUtils.isEmpty(selectNodeList)) {
            clearComboEdit("groupby", "orderfield");
            return;
        }

        // 过滤拓展维
        List<String> groupByList =getTreeList(selectNodeList, OPERATEFROM[1]);

        buildComboEdit(groupByList, "groupby");

        ComboEditUtil.buildComboEditValue(groupByList, "groupby", getModel());

        String stringValue = TypeConversionUtil.getStringValue("groupby", getModel());

        buildOrderComboAfterTreeClick(selectNodeList, groupByList, stringValue);
    }

    /**
     * Order options are the current non-blank groupby entries, or the given dimension list when
     * groupby is empty. Both combos then get that same list as items and value. Example: groupby
     * "E,P" with checked dimensions [E,P,A] leaves both combos on [E,P].
     */
    private void buildOrderComboAfterTreeClick(List<Map<String, Object>> selectNodeList, List<String> groupByList, String stringValue) {
        if (CollectionUtils.isEmpty(selectNodeList)) {
            clearComboEdit("orderfield");
            return;
        }

        List<String> orderByList = Lists.newArrayListWithExpectedSize(selectNodeList.size());
        if (StringUtils.isNotBlank(stringValue)) {
            orderByList.addAll(Arrays.asList(stringValue.split(",")).stream().filter(t -> StringUtils.isNotBlank(t.trim())).collect(Collectors.toList()));
        }
        if (CollectionUtils.isEmpty(orderByList)) {
            orderByList.addAll(groupByList);
        }
        List<String> dimList = new ArrayList<>(orderByList);

        buildComboEdit(orderByList, "orderfield");
        buildComboEdit(dimList, "groupby");

        ComboEditUtil.buildComboEditValue(orderByList, "orderfield", getModel());
        ComboEditUtil.buildComboEditValue(dimList, "groupby", getModel());
    }

    /**
     * Reads the cached rootnode and returns its child ids in tree order, skipping extend. rootnode
     * must be cached before any tree check reaches this method.
     */
    private List<String> getSortedFirstNodeIds() {
        TreeNode rootNode = SerializationUtils.fromJsonString(getPageCache().get("rootnode"), TreeNode.class);
        List<TreeNode> childrenList = rootNode.getChildren();
        List<String> firstNodeList = Lists.newArrayListWithExpectedSize(11);
        childrenList.forEach(
                child -> {
                    String childNodeId = child.getId();
                    if (!"extend".equals(childNodeId)) {
                        firstNodeList.add(childNodeId);
                    }
                }
        );
        return firstNodeList;
    }

    /**
     * Looks the parent up in the cached rootnode. When found, the parent is checked in the tree
     * and added to selectNodeList as a parent entry (id, isParent, parentid, text). The same list
     * is returned, so the change is visible to the caller.
     */
    private List<Map<String, Object>> addParentTreeNode(String parentNodeId, List<Map<String, Object>> selectNodeList) {
        TreeView tree = (TreeView) getView().getControl("treeviewap");
        TreeNode rootNode = SerializationUtils.fromJsonString(getPageCache().get("rootnode"), TreeNode.class);
        TreeNode parentNode = rootNode.getTreeNode(parentNodeId);
        if (Objects.nonNull(parentNode)) {
            String selectParentNodeId = parentNode.getId();

            String selectParentNodeText = parentNode.getText();

            String selectGrandpaNodeId = parentNode.getParentid();

            Map<String, Object> selectParentNodeInfo = Maps.newHashMapWithExpectedSize(4);

            selectParentNodeInfo.put("id", selectParentNodeId);
            selectParentNodeInfo.put("isParent", Boolean.TRUE);
            selectParentNodeInfo.put("parentid", selectGrandpaNodeId);
            selectParentNodeInfo.put("text", selectParentNodeText);

            tree.checkNode(parentNode);

            selectNodeList.add(selectParentNodeInfo);
        }


        return selectNodeList;
    }


    /**
     * Rebuilds the tree from metadata columns under a root node and checks the nodes whose numbers
     * are in selectNumbers. It refreshes the measure and numeric-type caches and returns every
     * node id it created, in creation order. An empty column list clears the tree and metanumtype
     * and returns an empty list.
     */
    protected List<String> initAndSelectTree(List<String> selectNumbers, List<ColumnInfo> columns) {
        List<String> treeNodeNumbers = Lists.newArrayListWithExpectedSize(columns.size());
        if (kd.bos.orm.util.CollectionUtils.isEmpty(columns)) {
            TreeView tree = (TreeView) getView().getControl("treeviewap");
            tree.deleteAllNodes();
            getPageCache().remove("metanumtype");
            return treeNodeNumbers;
        }
        List<String> nodeExistFields = Lists.newArrayListWithExpectedSize(5);
        List<TreeNode> selectTreeNodeList = Lists.newArrayListWithExpectedSize(selectNumbers.size());

        TreeView tree = (TreeView) getView().getControl("treeviewap");
        tree.deleteAllNodes();
        TreeNode root=new TreeNode();

        root.setId("root");
        Set<String> numCache=Sets.newHashSetWithExpectedSize(columns.size());
        Set<String> measureCache=Sets.newHashSetWithExpectedSize(columns.size());
        columns.forEach(column -> {
            String number = column.getNumber();
            treeNodeNumbers.add(number);
            String name = column.getName();
            // Each column becomes a first-level node under root, with its type as the third
            // argument.
            TreeNode firstNod = BCMTreeUtils.createTreeNode(number, column.getName(), column.getType(), "root");
            boolean isMeasure = column.isMeasure();
            if (isMeasure){
                measureCache.add(number);
            }
            String columnType = column.getType();

            String icon = "kdfont kdfont-qushu2";
            /*数值类型,标识为度量图标*/
            if (NODIMENSIONNUMTYPE.contains(columnType)) {
                icon = "kdfont kdfont-zhishitu2";
                numCache.add(number);
            }
            firstNod.setIcon(icon);

            if (selectNumbers.contains(number)) {
                selectTreeNodeList.add(firstNod);
            }
            // Columns whose linked entity is missing report their invalid number; all of them are
            // shown together in one tip after the tree is built.
            if (StringUtils.isNotBlank(column.getInvalidNumber())) {
                nodeExistFields.add(column.getInvalidNumber());
            }

            String joinModelNumber = column.getJoinModelNumber();
            // 获取所有的关联字段名称列表
            List<String> joinFields = column.getJsonFields();
            // A join node is added when the column is not REF, names a join model and has more
            // than one join field. Example: number "amt", model "m", fields [f,g] gives id
            // "amt@join@m@join@f" with text name_f.
            if (!"REF".equals(columnType) && kd.bos.util.StringUtils.isNotEmpty(joinModelNumber) && joinFields.size() > 1){
                String joinNumber = number + "@join@" + joinModelNumber + "@join@" + joinFields.get(0);
                treeNodeNumbers.add(joinNumber);
                TreeNode childNode = BCMTreeUtils.createTreeNode(joinNumber,
                        name + "_" + joinFields.get(0) ,joinFields.get(0),number);
                //  关联字段节点
                firstNod.addChild(childNode);
            }

            if (!kd.bos.orm.util.CollectionUtils.isEmpty(column.getColumns())) {
                for (ColumnInfo childColumn : column.getColumns()) {

                    String childNumber = childColumn.getNumber();

                    boolean ischildMeasure = childColumn.isMeasure();
                    /*度量*/
                    if (ischildMeasure){
                        measureCache.add(childNumber);
                    }
                    treeNodeNumbers.add(childNumber);
                    // Child node text is the parent name and child name joined by "_", and its
                    // parent id is the column number.
                    TreeNode childNode = BCMTreeUtils.createTreeNode(childNumber, name + "_" + childColumn.getName(), childColumn.getType(), number);
                    String childIcon = "kdfont kdfont-qushu2";
                    if (childColumn.isMeasure()) {
                        childIcon = "kdfont kdfont-zhishitu2";
                        numCache.add(childNumber);
                    }
                    childNode.setIcon(childIcon);
                    if (selectNumbers.contains(childNumber)) {
                        selectTreeNodeList.add(childNode);
                    }
                    // 属性字段挂到父节点之下
                    firstNod.addChild(childNode);
                }
            }
            root.addChild(firstNod);
        });
        // The measure set is always rewritten. metanumtype is written only when some numeric
        // column exists, so otherwise it keeps whatever was cached before.
        getPageCache().put(ISMEASURECACHE,SerializationUtils.toJsonString(measureCache));
        /*组装*/
        tree.addNode(root);
        if (numCache.size()>0){
            getPageCache().put("metanumtype",SerializationUtils.toJsonString(numCache));
        }

        if (selectTreeNodeList.size() > 0) {
            tree.checkNodes(selectTreeNodeList);
        }
        if (nodeExistFields.size() > 0) {
            getView().showTipNotification(ResManager.loadKDString("%s关联的实体对象不存在。", "DatasetSingleNewPlugin_62",
                    "epm-far-formplugin", new Object[]{nodeExistFields.toString()}));
        }
        tree.expand("root");
        // The checked nodes are cached as JSON under ISC_SelectNode after the tree is expanded.
        getView().getPageCache().put("ISC_SelectNode", JSON.toJSONString(selectTreeNodeList));
        return treeNodeNumbers;

    }

}
