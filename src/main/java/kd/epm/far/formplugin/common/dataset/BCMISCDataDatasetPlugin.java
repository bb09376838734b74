/*
 * Drives the dataset-design form when its data comes from an integration data source picked in the
 * "bcmiscdata" base-data field. In edit mode, afterCreateNewData rebuilds the form from the saved
 * dataset: it fills the model and type combos, then bcmiscdata, then the field tree with the saved
 * columns ticked, and then the group, order, value and row-count fields. When bcmiscdata changes,
 * propertyChanged clears the dependent fields and rebuilds the field tree from the chosen source's
 * columns. Ticking tree nodes rebuilds the value, group and order combos from the ticked nodes,
 * and sends the selection to the "customcontrolap" front-end control.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.model.SourceStrategyEx;
import kd.epm.far.business.common.model.dto.ColumnInfo;
import kd.epm.far.business.common.util.ComboEditUtil;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.common.common.enums.DatasetModelTypeEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.TypeConversionUtil;
import kd.epm.far.formplugin.common.util.DataSetDisplayUtil;

/**
 * 来自于BCM侧集成系统的数据集
 */
public class BCMISCDataDatasetPlugin extends DataSetDisplayPlugin {
    /**
     * Page-cache key holding a JSON set of node ids; bcmMetadataTreeNodeCheck only offers a node
     * as a value choice if it is in both this set and the "metanumtype" set.
     */
    private static final String ISMEASURECACHE = "ismeasure";
    /**
     * Key of the base-data field that selects the integration data source; also used as the
     * property name in beforeF7Select and propertyChanged.
     */
    private static final String BCMISCDATA = "bcmiscdata";


    /**
     * Registers this plugin for F7 events on bcmiscdata, so beforeF7Select can filter the lookup
     * list; if the form has no such control, nothing is registered.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit basedataEdit = this.getControl(BCMISCDATA);
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the bcmiscdata lookup is handled; F7 events from other fields pass through
        // untouched.
        String key = evt.getProperty().getName();
        if (BCMISCDATA.equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(BCMISCDATA)).getQFilters();
            // Works on a copy, so adding filters below does not change the list held by the
            // control itself.
            qFilterList = qFilterList == null ? new ArrayList<>() : new ArrayList<>(qFilterList);
            // Limits the lookup to records whose parent is 0 or unset, that is, top-level entries
            // only.
            qFilterList.add(new QFilter("parent", "in", 0L).or(new QFilter("parent", "is null", null)));
            if (Objects.nonNull(this.getModel().getValue("modelselect"))) {
                Object modelSelectId =  this.getModel().getValue("modelselect");
                // The filter parameter is only set when the selected model converts to a valid
                // long; the model filter then narrows the list to that model's records.
                if (LongUtil.isValidLong(modelSelectId)) {
                    Long modelId = LongUtil.toLong(modelSelectId);
                    qFilterList.add(new QFilter("model", "=", modelId));
                    showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
                }
            } else {
                // Without a model there is nothing to filter on, so the user is told to pick one
                // and the lookup is cancelled.
                this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "BCMISCDataDatasetPlugin_1", "epm-far-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }



    /**
     * @desc: 来自于BCM接口数据集的编辑
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The rebuild runs only when the form is opened for editing and sourcefrom holds the
        // integration source type; new datasets and other source types are left to the default
        // setup.
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        String sourceFrom = (String) this.getModel().getValue("sourcefrom");
        if (DataSrcTypeEnum.BCM_ISC_METADATA.getType().equals(sourceFrom) && OperationStatus.EDIT.equals(operationStatus)) {
            afterCreateNewDataEdit(e);
        }
    }



    public void afterCreateNewDataEdit(EventObject e) {
        // The DTO is rebuilt before use; if that yields null, or the DTO is not of the integration
        // source type, the rest of the method is skipped.
        dataSetDtoAfterNew = buildDataSetDto(dataSetDtoAfterNew);
        // 数据集类型为BCM接口数据集的编辑
        if (dataSetDtoAfterNew != null && DataSetDisplayUtil.isBCMMetadtaSrcType(dataSetDtoAfterNew)) {
            // 下拉框填充数据
            List<DynamicObject> dynamicObjectCollection =  buildModelComboEdit();
            // Order matters here: the model combo and its initial value must be set before
            // setBcmiscdataVal, which checks the selected model against the returned model list.
            setBCMInitSourceFrom();
            setModelSelectInitValue(dataSetDtoAfterNew, dynamicObjectCollection);
            // 下拉框选择数据源，默认选集成单据
            buildTypeComboEdit(dataSetDtoAfterNew.getDataSrcType());
            // Fixes the source-type combo to the integration entry; propertyChanged and
            // treeNodeCheck check this index before doing anything.
            getModel().setValue("typeselect", DatasetModelTypeEnum.INTEGRATION.getIndex());
            setBcmiscdataVal(dynamicObjectCollection);
            // The saved dataset stores its columns as JSON in data; each column carries a number
            // (field key) and a display name.
            DatasetDataVo datasetDataVo = JSON.parseObject(dataSetDtoAfterNew.getData(),
                    new TypeReference<DatasetDataVo>() {
                    });
            List<DatasetPropertyVo> propertyVo = datasetDataVo.getColumns();
            // An empty column list means the saved dataset has no fields left to restore, so only
            // a tip is shown and the tree stays empty.
            if (propertyVo.size() > 0) {
                // 获取选中的编码
                List<String> selectNumbers = propertyVo.stream().map(DatasetPropertyVo::getNumber).collect(Collectors.toList());
                // 获取元数据id
                Long bcmISCDataId = dataSetDtoAfterNew.getMetadataId();
                // 获取树节点信息
                initAndSelectTree(selectNumbers, SourceStrategyEx.getStrategy(DataSrcTypeEnum.BCM_ISC_METADATA.getType(),
                        bcmISCDataId).getColumn());
                // 设置其它元数据combo值
                setOtherMetadataCombo(propertyVo,dataSetDtoAfterNew);
                // 创建CustomEvent 时重新设置的数据格式
                initEditMetadataCustomEvent(propertyVo);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("不存在集成对象数据", "DataSetDisplayPlugin_22", "epm-far-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Restores the saved data source into bcmiscdata, but only when the selected model is one of
     * the models in the list. For example, if modelselect is "123" and one row's id reads "123",
     * the match sets bcmiscdata to the dataset's metadata id; with no match, or no model selected,
     * the field stays empty.
     */
    private void setBcmiscdataVal(List<DynamicObject> dynamicObjectCollection) {
        Boolean setModelVal = Boolean.FALSE;
        Object modelSelect = this.getModel().getValue("modelselect");
        if (Objects.nonNull(modelSelect)) {
            // 选中的体系id
            String modelIdVal = (String) modelSelect;
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                // 体系id
                String modelSelectId = dynamicObject.getString("id");
                if (modelIdVal.equals(modelSelectId)) {
                    setModelVal = Boolean.TRUE;
                    break;
                }
            }
        }
        if (setModelVal) {
            this.getModel().setValue(BCMISCDATA, dataSetDtoAfterNew.getMetadataId());
        }
    }

    /**
     * 属性值发生改变
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Fetched up front because both the empty-value branch and the rebuild branch send data to
        // this front-end control.
        String propertyName = e.getProperty().getName();
        CustomControl custom = (CustomControl) this.getView().getControl("customcontrolap");
        String sourceFrom = TypeConversionUtil.getStringValue("sourcefrom", getModel());
        switch (propertyName) {
            case BCMISCDATA:
                // A change to bcmiscdata only rebuilds the form while the integration source type
                // is selected.
                if (DatasetModelTypeEnum.INTEGRATION.getIndex().equals(getModel().getValue("typeselect"))) {
                    Object value = this.getModel().getValue(propertyName);
                    if (Objects.isNull(value)) {
                        // Clearing the data source empties the tree and the front-end cascader,
                        // and then the method ends.
                        metadataIsNull(custom, sourceFrom);
                        return;
                    }
                    // 设置数据源属性变化
                    setSourceFromPropertyChanged();
                    // 将当前value置空
                    setCurrentModelValueNull();
                    // 把位置信息的缓存清空
                    this.getPageCache().remove("diminfocache");
                    // 设置页面组件的隐藏显示情况
                    setVisibleWithSource();
                    // 选择指标要清空自定义参数中的指标
                    setFormShowCustomParam("");
                    // 把树上所有的选中的点全部重置
                    this.reset();
                    // 获取选中的元数据
                    Long bcmISCDataId = (Long) this.getModel().getValue("bcmiscdata_id");
                    // Loads the chosen data-source record so its column entries can be inspected.
                    DynamicObject metadata =
                            BusinessDataServiceHelper.loadSingleFromCache(bcmISCDataId, "bcm_isdatasource");
                    DynamicObjectCollection columnDys = metadata.getDynamicObjectCollection("entryentity");
                    List<ColumnInfo> columnInfoList = Lists.newArrayListWithExpectedSize(10);
                    // A source with no column entries of its own falls back to the columns of its
                    // linked integration schema (iscschema.id). Otherwise its own columns are used
                    // through the integration-metadata strategy keyed by the source id.
                    if (columnDys.size() == 0) {
                        // 获取元数据id
                        Long metadataId = metadata.getLong("iscschema.id");
                        columnInfoList = SourceStrategyEx.getStrategy(DataSrcTypeEnum.ISC_METADATA.getType(),
                                metadataId).getColumn();
                    } else {
                        columnInfoList = SourceStrategyEx.getStrategy(DataSrcTypeEnum.BCM_ISC_METADATA.getType(),
                                bcmISCDataId).getColumn();
                    }
                    // The new tree starts with nothing ticked, and the cascader is reset with null
                    // data to match.
                    initAndSelectTree(Collections.emptyList(), columnInfoList);
                    DataSetDisplayUtil.sendDataInitVue(null,
                            AbstractDatasetDisplayPlugin.PropsDataType.CASCADER_DATA_INIT.toString(), custom, sourceFrom,
                            (String) getFormCustomParam("dataset_type"), getAllNumType());
                }
                break;
            case "groupby":
                String typeSelect = (String) getModel().getValue("typeselect");
                String stringValue = TypeConversionUtil.getStringValue("groupby", getModel());
                // Group-by only affects the order combo when the source type combo holds the
                // literal value "3".
                if (Objects.nonNull(typeSelect) && "3".equals(typeSelect)) {
                    if (StringUtils.isNotBlank(stringValue)) {
                        changedMetadataOrderCombo(stringValue);
                    } else {
                        // With group-by cleared, the order field goes back to offering every
                        // ticked tree node, in tick order; its old value is cleared first so it
                        // cannot point at an option that no longer exists.
                        TreeView tree = this.getView().getControl("treeviewap");
                        List<Map<String, Object>> selectNodes = tree.getTreeState().getSelectedNodes();
                        // treeNodeInfo格式：{key: id, value: text}
                        Map<String, String> treeNodeInfo = selectNodes.stream().collect(Collectors.toMap(selectNode -> (String) selectNode.get("id"),
                                selectNode -> (String) selectNode.get("text"), (k1, k2) -> k1, LinkedHashMap::new));

                        this.getModel().setValue("orderfield", null);
                        ComboEditUtil.buildComboEdit(treeNodeInfo, "orderfield", this.getView());
                    }
                }
        }
    }


    /**
     * 更改排序的下拉列表
     *
     * @param stringValue
     */
    private void changedMetadataOrderCombo(String stringValue) {
        // Narrows the order combo to the grouped fields plus any fields chosen as values, and
        // preselects the grouped ones.
        TreeView tree = this.getView().getControl("treeviewap");
        List<Map<String, Object>> selectNodes = tree.getTreeState().getSelectedNodes();
        // 多个采取以逗号分割
        if (stringValue.contains(",")) {
            List<String> selectGroupList = Arrays.stream(stringValue.split(",")).filter(t -> StringUtils.isNotBlank(t.trim())).collect(Collectors.toList());
            // treeNodeInfo格式：{key: id, value: text}
            Map<String, String> treeNodeInfo = selectNodes.stream().collect(Collectors.toMap(selectNode -> (String) selectNode.get("id"),
                    selectNode -> (String) selectNode.get("text"), (k1, k2) -> k1, LinkedHashMap::new));

            String mulValue = (String) this.getModel().getValue("mulvalue");
            Map<String, String> orderComboEdits = Maps.newHashMapWithExpectedSize(6);
            if (Objects.nonNull(mulValue)) {
                List<String> mulValueList = Arrays.stream(mulValue.split(",")).filter(t -> StringUtils.isNotBlank(t.trim())).collect(Collectors.toList());
                // Keeps each ticked node whose id is in the group list or the value list, still in
                // tree order; for example, with ticked nodes a, b, c, group [a] and value [c], the
                // options are a and c.
                orderComboEdits = treeNodeInfo.entrySet().stream().filter(entry ->
                        selectGroupList.contains(entry.getKey()) ||
                                mulValueList.contains(entry.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (k1, k2) -> k1, LinkedHashMap::new));
            } else {
                orderComboEdits = treeNodeInfo.entrySet().stream().filter(entry ->
                        selectGroupList.contains(entry.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (k1, k2) -> k1, LinkedHashMap::new));
            }
            // The old order value is cleared before the options are replaced, and the grouped
            // fields are then written back as the new order selection.
            this.getModel().setValue("orderfield", null);
            ComboEditUtil.buildComboEdit(orderComboEdits, "orderfield", this.getView());
            ComboEditUtil.buildComboEditValue(selectGroupList, "orderfield", this.getModel());
        }
    }

    /**
     * Resets the form to a blank state when the data source is removed: tree nodes deleted,
     * cascader sent null data, and the custom parameter emptied.
     */
    private void metadataIsNull(CustomControl custom, String sourceFrom) {
        // 设置数据源属性变化
        setSourceFromPropertyChanged();
        // 把树上所有的选中的点全部重置
        reset();
        TreeView tree = this.getView().getControl("treeviewap");
        tree.deleteAllNodes();
        DataSetDisplayUtil.sendDataInitVue(null,
                AbstractDatasetDisplayPlugin.PropsDataType.CASCADER_DATA_INIT.toString(), custom, sourceFrom,
                (String) getFormCustomParam("dataset_type"), getAllNumType());
        // 选择指标要清空自定义参数中的指标
        setFormShowCustomParam("");
    }

    /**
     * 设置其它元数据Combo值
     */
    private void setOtherMetadataCombo(List<DatasetPropertyVo> propertyVo, DatasetDto dataSetDto) {
        // Maps each saved column number to its name in saved order; if a number appears twice, the
        // first name is kept.
        Map<String, String> selectCombos = propertyVo.stream()
                .collect(Collectors.toMap(DatasetPropertyVo::getNumber, DatasetPropertyVo::getName, (k1, k2) -> k1, LinkedHashMap::new));
        String groupBy = dataSetDto.getGroupBy();
        // With no saved grouping, the group, order and value combos all offer every saved column,
        // and only the order value is restored.
        if (kd.bos.util.StringUtils.isEmpty(groupBy)) {
            ComboEditUtil.buildComboEdit(selectCombos, "groupby", this.getView());
            ComboEditUtil.buildComboEdit(selectCombos, "orderfield", this.getView());
            ComboEditUtil.buildComboEdit(selectCombos, "mulvalue", this.getView());
            String orderBy = dataSetDto.getOrderBy();
            if (kd.bos.util.StringUtils.isNotEmpty(orderBy)) {
                this.getModel().setValue("orderfield", orderBy);
            }
        } else {
            ComboEditUtil.buildComboEdit(selectCombos, "groupby", this.getView());
            this.getModel().setValue("groupby", groupBy);
            // 排序字段设置
            String orderBy = dataSetDto.getOrderBy();
            // 多个采取以逗号分割
            List<String> selectGroupList = Arrays.stream(groupBy.split(",")).filter(t -> StringUtils.isNotBlank(t.trim())).collect(Collectors.toList());
            Map<String, String> orderComboEdits = selectCombos.entrySet().stream().filter(entry -> selectGroupList.contains(entry.getKey())).
                    collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (k1, k2) -> k1, LinkedHashMap::new));
            ComboEditUtil.buildComboEdit(orderComboEdits, "orderfield", this.getView());
            if (kd.bos.util.StringUtils.isNotEmpty(orderBy)) {
                this.getModel().setValue("orderfield", orderBy);
            }
        }
        // 获取类型
        String datasetType = (String) getFormCustomParam("dataset_type");
        String value = dataSetDto.getValue();
        // A single-valued dataset restores one value field offering every column. Any other type
        // restores the multi-value field, the row count and the sort direction.
        if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(datasetType)) {
            ComboEditUtil.buildComboEdit(selectCombos, "singlevalselect", this.getView());
            this.getModel().setValue("singlevalselect", value);
        } else {
            setMultiValueAfterCreate(dataSetDto, selectCombos, propertyVo);
            String asc = dataSetDto.getAsc();
            setOrderValue(asc);
        }
    }

    /**
     * Rebuilds the multi-value combo for edit mode; its options are all saved columns unless the
     * "metanumtype" page cache holds a non-empty set, in which case only columns whose number is
     * in that set are offered.
     */
    private void setMultiValueAfterCreate(DatasetDto dataSetDto, Map<String, String> selectCombos, List<DatasetPropertyVo> propertyVo) {
        String value = dataSetDto.getValue();
        String metaNumType = this.getPageCache().get("metanumtype");
        Map<String, String> valueCombos = selectCombos;
        if (Objects.nonNull(metaNumType)) {
            Set<String> metaNumSet = SerializationUtils.fromJsonString(metaNumType, Set.class);
            if (metaNumSet.size() > 0) {
                valueCombos = propertyVo.stream().filter(property -> metaNumSet.contains(property.getNumber()))
                        .collect(Collectors.toMap(DatasetPropertyVo::getNumber, DatasetPropertyVo::getName, (k1, k2) -> k1, LinkedHashMap::new));
            }
        }
        // The combo is built on both branches; the saved value is only written back when there is
        // one.
        if (kd.bos.util.StringUtils.isNotEmpty(value)) {
            ComboEditUtil.buildComboEdit(valueCombos, "mulvalue", this.getView());
            this.getModel().setValue("mulvalue", value);
        } else {
            ComboEditUtil.buildComboEdit(valueCombos, "mulvalue", this.getView());
        }
        // 行数
        Integer top = dataSetDto.getTop();
        // Only a positive saved row count is restored; null or zero leaves topfield as it is.
        if (top != null && top > 0) {
            this.getModel().setValue("topfield", top);
        }
    }

    /**
     * 创建CustomEvent 时重新设置的数据格式
     */
    private void  initEditMetadataCustomEvent(List<DatasetPropertyVo> propertyVo) {
        // The front end receives the saved columns as a one-element list whose only map holds them
        // under the key "input".
        List<Map<String, Object>> dimList = Lists.newArrayListWithExpectedSize(11);
        Map<String, Object> input = Maps.newHashMapWithExpectedSize(6);
        input.put("input", propertyVo);
        dimList.add(input);
        String sourceFrom = TypeConversionUtil.getStringValue("sourcefrom", getModel());
        CustomControl custom = (CustomControl) this.getView().getControl("customcontrolap");
        DataSetDisplayUtil.sendDataInitVue(dimList,
                AbstractDatasetDisplayPlugin.PropsDataType.CASCADER_DATA_INIT.toString(), custom, sourceFrom,
                (String) getFormCustomParam("dataset_type"), getAllNumType());
    }

    private void setBCMInitSourceFrom() {
        // Writes the merge-model source type into sourcefrom after the edit path has already
        // checked it against the integration source type.
        getModel().setValue("sourcefrom", DataSrcTypeEnum.MERGE_MODEL.getType());
    }

    /**
     * Deletes all tree nodes and clears every field that depends on the chosen source, so a new
     * source starts from an empty form.
     */
    protected void setCurrentModelValueNull() {
        TreeView tree = this.getView().getControl("treeviewap");
        tree.deleteAllNodes();
        // 将当前value置空
        this.getModel().setValue("textareafield", null);
        this.getModel().setValue("metadatatype", null);
        this.getModel().setValue("template", null);
        // 将维度信息值置空
        this.getModel().setValue("area", null);
        // 将集成元数据置空
        BasedataEdit iscMetadata = this.getControl("iscmetadata");
        // The integration-metadata field, and with it the single-value field, is only cleared when
        // the form has that control.
        if (Objects.nonNull(iscMetadata)) {
            this.getModel().setValue("iscmetadata", null);
            this.getModel().setValue("singlevalselect", null);
        }
        // 扩展模型成员置空
        if (Objects.nonNull(getModel().getValue("extendmodelselect"))) {
            this.getModel().setValue("extendmodelselect", null);
        }
        // 多值下拉框置空
        if (Objects.nonNull(getModel().getValue("mulvalue"))) {
            this.getModel().setValue("mulvalue", null);
        }
        // 分组下拉框置空
        if (Objects.nonNull(getModel().getValue("groupby"))) {
            this.getModel().setValue("groupby", null);
        }
        // 排序下拉框置空
        if (Objects.nonNull(getModel().getValue("orderby"))) {
            this.getModel().setValue("orderby", null);
        }
        // 行数置空
        if (Objects.nonNull(getModel().getValue("topfield"))) {
            this.getModel().setValue("topfield", null);
        }
        // 单值扩展下拉框置空
        if (Objects.nonNull(getModel().getValue("singleextendval"))) {
            this.getModel().setValue("singleextendval", null);
        }
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        // Tree ticks only update the combos and the front end while the integration source type is
        // selected.
        String typeSelect = (String) getModel().getValue("typeselect");
        if (DatasetModelTypeEnum.INTEGRATION.getIndex().equals(typeSelect)) {
            bcmMetadataTreeNodeCheck(treeNodeCheckEvent);
        }
    }

    /**
     * BCM元数据的树点
     * @param treeNodeCheckEvent
     */
    private void bcmMetadataTreeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        // Payload for the front-end control; it is always sent at the end, even when no node is
        // left ticked.
        JSONObject dataObj = new JSONObject();
        Boolean checked = treeNodeCheckEvent.getChecked();
        dataObj.put("isChecked", checked);
        List<Map<String, Object>> selectNodeList = ((TreeView) treeNodeCheckEvent.getSource()).getTreeState().getSelectedNodes();
        // treeNodeInfo格式：{key: id, value: text}
        Map<String, String> treeNodeInfo = selectNodeList.stream().collect(Collectors.toMap(selectNode -> (String) selectNode.get("id"),
                selectNode -> (String) selectNode.get("text"), (k1, k2) -> k1, LinkedHashMap::new));
        // When no node is left ticked, the combos are not rebuilt and the unticked node is not
        // removed from their values.
        if (treeNodeInfo.size() > 0) {
            // 单值、多值等下拉框只能是维度成员的度量
            String metaNumType = this.getPageCache().get("metanumtype");
            // 获取类型
            String dataSetType = (String) getFormCustomParam("dataset_type");
            String FMoney = this.getPageCache().get(ISMEASURECACHE);
            // Value choices are limited to ticked nodes found in both the "metanumtype" and
            // measure sets; if either cache is missing, the value combos are not rebuilt.
            if (Objects.nonNull(metaNumType)) {
                Set<String> metaNumSet = SerializationUtils.fromJsonString(metaNumType, Set.class);
                if (kd.bos.util.StringUtils.isNotEmpty(FMoney)) {
                    // 判断FMoney类型
                    Set<String> fmoneySet = SerializationUtils.fromJsonString(FMoney, Set.class);
                    Map<String, String> filterTreeNodeInfo = selectNodeList.stream().filter(node -> metaNumSet.contains((String) node.get("id")) && fmoneySet.contains((String) node.get("id"))).collect(Collectors.toMap(
                            selectNode -> (String) selectNode.get("id"), selectNode -> (String) selectNode.get("text"), (k1, k2) -> k1, LinkedHashMap::new));
                    if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(dataSetType)) {
                        ComboEditUtil.buildComboEdit(filterTreeNodeInfo, "singlevalselect", this.getView());
                    } else {
                        ComboEditUtil.buildComboEdit(filterTreeNodeInfo, "mulvalue", this.getView());
                    }
                }
            }
            // 多值、多值扩展、分组、排序等下拉框选择整个模型
            if (!DataSetTypeEnum.SINGLE_VALUED.getType().equals(dataSetType)) {
                ComboEditUtil.buildComboEdit(treeNodeInfo, "orderfield", this.getView());
                ComboEditUtil.buildComboEdit(treeNodeInfo, "groupby", this.getView());
            }
            String currentNodeId = (String) treeNodeCheckEvent.getNodeId();
            // Unticking a node also removes it from any combo value that still refers to it.
            if (!checked) {
                setMetadtaComboValue(currentNodeId);
            }
        }
        dataObj.put("checkedNodes", selectNodeList);
        String nodeId = String.valueOf(treeNodeCheckEvent.getNodeId());
        dataObj.put("clickNodeId", nodeId);
        // The payload also carries the shared filter list, the event type, and the current time at
        // the moment of sending.
        dataObj.put("filters", DataSetDisplayUtil.filters);
        dataObj.put("dataType", AbstractDatasetDisplayPlugin.PropsDataType.METADATA_TREENODE_CHECK.toString());
        dataObj.put("t", TimeServiceHelper.now());
        CustomControl custom = (CustomControl) this.getView().getControl("customcontrolap");
        DataSetDisplayUtil.sendToVue(dataObj, custom);
    }

    /**
     * Removes the unticked node id from each comma-separated selection and writes the rest back.
     * For example, unticking a with mulvalue ",a,b," leaves [b]. The single value is cleared only
     * if it equals the node id.
     */
    private void setMetadtaComboValue(String currentNodeId) {
        String mulValue = (String) this.getModel().getValue("mulvalue");
        if (kd.bos.util.StringUtils.isNotEmpty(mulValue)) {
            List<String> strings = Arrays.stream(mulValue.split(",")).filter(t -> StringUtils.isNotBlank(t.trim())).collect(Collectors.toList());
            strings.remove(currentNodeId);
            ComboEditUtil.buildComboEditValue(strings, "mulvalue", this.getModel());
        }
        if (currentNodeId.equals(this.getModel().getValue("singlevalselect"))) {
            this.getModel().setValue("singlevalselect", null);
        }
        String groupBy = (String) this.getModel().getValue("groupby");
        if (kd.bos.util.StringUtils.isNotEmpty(groupBy)) {
            List<String> strings = Arrays.stream(groupBy.split(",")).filter(t -> StringUtils.isNotBlank(t.trim())).collect(Collectors.toList());
            strings.remove(currentNodeId);
            ComboEditUtil.buildComboEditValue(strings, "groupby", this.getModel());
        }
        String orderField = (String) this.getModel().getValue("orderfield");
        if (kd.bos.util.StringUtils.isNotEmpty(orderField)) {
            List<String> strings = Arrays.stream(orderField.split(",")).filter(t -> StringUtils.isNotBlank(t.trim())).collect(Collectors.toList());
            strings.remove(currentNodeId);
            ComboEditUtil.buildComboEditValue(strings, "orderfield", this.getModel());
        }
    }



}
