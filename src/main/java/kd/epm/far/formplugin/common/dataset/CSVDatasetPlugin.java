/*
 * Drives a dataset-design form whose data comes from a CSV object. It limits the "csv" F7 picker
 * to records that belong to the current model, have status '1' and pass the permission filter. It
 * loads the chosen record's card list into the "treeviewap" tree and keeps the groupby,
 * orderfield, mulvalue and singlevalselect combos in step with the checked nodes, sending each
 * change to the "customcontrolap" Vue control. Two page-cache entries link the steps:
 * "metanumtype" holds the numbers of cards whose type is 1, and "csvselectcache" holds the nodes
 * checked when the tree was last built. initAndSelectMetadataTree writes both, so it must run
 * before the edit-time pruning and the check handling read them.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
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
import kd.epm.far.business.common.dataset.calculate.cal.CalculateStrategy;
import kd.epm.far.business.common.dataset.calculate.dto.CSVCardInfo;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.perm.PermissionHelper;
import kd.epm.far.business.common.util.ComboEditUtil;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.util.BCMTreeUtils;
import kd.epm.far.common.common.util.TypeConversionUtil;
import kd.epm.far.formplugin.common.util.DataSetDisplayUtil;

/**
 * Works on state it does not declare here, such as dataSetDtoAfterNew, reset, getAllNumType,
 * setOrderValue and setSourceFromPropertyChanged, which all come from its superclass chain.
 */
public class CSVDatasetPlugin extends DataSetDisplayPlugin {

    /**
     * Page-cache key for the JSON list of tree nodes checked when the tree was built;
     * initAndSelectMetadataTree writes the same text as a literal, so the two must stay equal.
     */
    private static final String CSVSELECTCACHE = "csvselectcache";

    @Override
    public void registerListener(EventObject e) {
        TreeView treeView = getControl("treeviewap");
        treeView.addTreeNodeCheckListener(this);
        BasedataEdit basedataEdit = (BasedataEdit) getControl("csv");
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> qFilterList = ((BasedataEdit) getControl("csv")).getQFilters();
        if (qFilterList == null) {
            qFilterList = new ArrayList<>();
        }
        if ("csv".equals(key)) {
            // The model id comes from the form's custom parameter "dmmodel_id" and must be a Long,
            // or this cast throws.
            Long currentModelId = (Long) this.getView().getFormShowParameter().getCustomParam("dmmodel_id");
            qFilterList.add(new QFilter("model", "=", currentModelId));
            qFilterList.add(new QFilter("status", "=", '1'));
            // The app number comes from the current business app id and scopes the read-and-write
            // permission filter on far_csv_baseinfo.
            String appNum = ApplicationTypeEnum.getEnumByNumber(getBizAppId()).getAppnum();
            QFilter F7PermFilter = PermissionHelper.getReadAndWritePermFilterWithAppNum(currentModelId, "far_csv_baseinfo", appNum);
            qFilterList.add(F7PermFilter);
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String sourceFrom = (String) this.getModel().getValue("sourcefrom");
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        if (DataSrcTypeEnum.CSV.getType().equals(sourceFrom) && OperationStatus.EDIT.equals(operationStatus)) {
            afterCreateNewDataEdit(e);
        }
    }

    /**
     * 编辑时初始化值
     *
     * @param e
     */
    public void afterCreateNewDataEdit(EventObject e) {
        dataSetDtoAfterNew = buildDataSetDto(dataSetDtoAfterNew);
        if (dataSetDtoAfterNew != null) {
            // Stops silently when the rebuilt dataset is not judged to be a CSV dataset.
            if (!CalculateStrategy.checkIsCSV(dataSetDtoAfterNew)) {
                return;
            }
            this.getModel().setValue("csv", dataSetDtoAfterNew.getMetadataId());
            // data
            DatasetDataVo datasetDataVo = JSON.parseObject(dataSetDtoAfterNew.getData(), new TypeReference<DatasetDataVo>() {
            });
            List<DatasetPropertyVo> propertyVo = datasetDataVo.getColumns();
            if (propertyVo.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("不存在CSV对象数据", "CSVDatasetPlugin_1", "epm-far-formplugin", new Object[0]));
            }
            Long csvEntityId = (Long) this.getModel().getValue("csv_id");
            if (Objects.isNull(csvEntityId) || (0L == csvEntityId)) {
                this.getView().showTipNotification(ResManager.loadKDString("不存在CSV对象数据", "CSVDatasetPlugin_1", "epm-far-formplugin", new Object[0]));
                return;
            }
            List<CSVCardInfo> CSVCardInfoList = this.getEntityProperty(csvEntityId);
            // Saved columns are matched to cards by number, which is also the tree node id built
            // from each card's table number.
            List<String> selectNumbers = propertyVo.stream().map(DatasetPropertyVo::getNumber).collect(Collectors.toList());
            this.initAndSelectMetadataTree(selectNumbers, CSVCardInfoList);
            getExactTreeNodeIds(propertyVo);
            setOtherMetadataCombo(propertyVo, dataSetDtoAfterNew);
            initEditMetadataCustomEvent(propertyVo);
        }
    }

    /**
     * Matches each saved column to a cached node by id, renames the column to the node's text and
     * collects the id; columns with no match are removed from the caller's list. Example: columns
     * a, b, c with cached nodes a and c leaves a and c with fresh names and returns {a, c}. When
     * the cache is empty nothing is removed and an empty set is returned.
     */
    private Set<String> getExactTreeNodeIds(List<DatasetPropertyVo> propertyVo) {
        Set<String> userSelectNodes = Sets.newHashSetWithExpectedSize(6);
        String iscSelectNode = getView().getPageCache().get(CSVSELECTCACHE);
        List<DatasetPropertyVo> clearPo = Lists.newArrayListWithExpectedSize(10);
        if (StringUtils.isNotEmpty(iscSelectNode)) {
            List<TreeNode> treeNodes = JSON.parseObject(iscSelectNode, new TypeReference<List<TreeNode>>() {
            });
            for (DatasetPropertyVo datasetPropertyVo : propertyVo) {
                String id = datasetPropertyVo.getId();
                //赋值显示名
                Optional<TreeNode> first = treeNodes.stream().filter(v -> v.getId().equals(id)).findFirst();
                if (first.isPresent()) {
                    datasetPropertyVo.setName(first.get().getText());
                    userSelectNodes.add(first.get().getId());
                } else {
                    clearPo.add(datasetPropertyVo);
                }
            }
        }
        if (!clearPo.isEmpty()) {
            propertyVo.removeAll(clearPo);
        }
        return userSelectNodes;
    }

    private void setOtherMetadataCombo(List<DatasetPropertyVo> propertyVo, DatasetDto dataSetDto) {
        // Maps column number to name in column order; a duplicate number keeps its first name.
        Map<String, String> selectCombos = propertyVo.stream().collect(Collectors.toMap(DatasetPropertyVo::getNumber, DatasetPropertyVo::getName, (k1, k2) -> k1, LinkedHashMap::new));
        //分组
        String groupBy = dataSetDto.getGroupBy();
        // Without a saved grouping, all three combos offer every column and only the order field
        // is restored.
        if (kd.bos.util.StringUtils.isEmpty(groupBy)) {
            ComboEditUtil.buildComboEdit(selectCombos, "groupby", this.getView());
            ComboEditUtil.buildComboEdit(selectCombos, "orderfield", this.getView());
            ComboEditUtil.buildComboEdit(selectCombos, "mulvalue", this.getView());
            String orderBy = dataSetDto.getOrderBy();
            if (kd.bos.util.StringUtils.isNotEmpty(orderBy)) {
                this.getModel().setValue("orderfield", orderBy);
            }
        } else {//值同步
            // With a grouping, the order combo is narrowed to grouped columns. Example: columns a,
            // b, c with groupBy "a,c" gives order options a and c only.
            Map<String, String> showCombos = ComboEditUtil.buildComboEdit(selectCombos, "groupby", this.getView());
            this.getModel().setValue("groupby", groupBy);
            setValueSynchronousCombos(groupBy, showCombos, "groupby");
            //排序维度字段
            String orderBy = dataSetDto.getOrderBy();
            // Blank pieces are dropped, so "a,,c" yields [a, c]; pieces are kept untrimmed, so
            // they match keys only when written without spaces.
            List<String> selectGroupList = Arrays.stream(groupBy.split(",")).filter(t -> StringUtils.isNotBlank(t.trim())).collect(Collectors.toList());
            //排序字段只保留分组中的元素
            Map<String, String> orderComboEdits = selectCombos.entrySet().stream().filter(entry -> selectGroupList.contains(entry.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (k1, k2) -> k1, LinkedHashMap::new));
            ComboEditUtil.buildComboEdit(orderComboEdits, "orderfield", this.getView());
            if (kd.bos.util.StringUtils.isNotEmpty(orderBy)) {
                setValueSynchronousCombos(orderBy, orderComboEdits, "orderfield");
            }
        }
        // 设置默认值
        String datasetType = (String) getFormCustomParam("dataset_type");
        String value = dataSetDto.getValue();
        if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(datasetType)) {
            // 初始化
            ComboEditUtil.buildComboEdit(selectCombos, "singlevalselect", this.getView());
            // 设置值
            this.getModel().setValue("singlevalselect", value);
        } else {
            setMultiValueAfterCreate(dataSetDto, selectCombos, propertyVo);
            //排序
            String asc = dataSetDto.getAsc();
            setOrderValue(asc);
        }
    }

    /**
     * When the "metanumtype" cache holds a non-empty set, the value combo offers only columns from
     * type-1 cards; otherwise it offers every column. A saved value is synced into the combo, an
     * empty one clears it, and top is set only when it is positive.
     */
    private void setMultiValueAfterCreate(DatasetDto dataSetDto, Map<String, String> selectCombos, List<DatasetPropertyVo> propertyVo) {
        String value = dataSetDto.getValue();
        String metaNumType = this.getPageCache().get("metanumtype");
        Map<String, String> valueCombos = selectCombos;
        if (Objects.nonNull(metaNumType)) {
            // number 集合
            Set<String> metaNumSet = SerializationUtils.fromJsonString(metaNumType, Set.class);
            // 过滤出现在节点是指标的
            if (metaNumSet.size() > 0) {
                valueCombos = propertyVo.stream().filter((property -> metaNumSet.contains(property.getNumber()))).collect(Collectors.toMap(DatasetPropertyVo::getNumber, DatasetPropertyVo::getName, (k1, k2) -> k1, LinkedHashMap::new));
            }
        }
        ComboEditUtil.buildComboEdit(valueCombos, "mulvalue", this.getView());
        if (kd.bos.util.StringUtils.isNotEmpty(value)) {
            Map<String, String> finalValueCombos = valueCombos;
            setValueSynchronousCombos(value, finalValueCombos, "mulvalue");
        } else {
            this.getModel().setValue("mulvalue", null);
        }
        Integer top = dataSetDto.getTop();
        if (top != null && top > 0) {
            this.getModel().setValue("topfield", top);
        }
    }

    /**
     * 编辑的时候只是初始化数据
     *
     * @param propertyVo
     */
    private void initEditMetadataCustomEvent(List<DatasetPropertyVo> propertyVo) {
        List<Map<String, Object>> dimList = Lists.newArrayListWithExpectedSize(11);
        Map<String, Object> input = Maps.newHashMapWithExpectedSize(6);
        input.put("input", propertyVo);
        dimList.add(input);
        String sourceFrom = TypeConversionUtil.getStringValue("sourcefrom", this.getModel());
        CustomControl custom = this.getView().getControl("customcontrolap");
        DataSetDisplayUtil.sendDataInitVue(dimList, AbstractDatasetDisplayPlugin.PropsDataType.CASCADER_DATA_INIT.toString(), custom, sourceFrom, (String) this.getFormCustomParam("dataset_type"), getAllNumType());
    }

    /**
     * 相关字段变化事件
     *
     * @param e 属性改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The value is read back from the model after the change. The groupby branch only acts for
        // a CSV source, while the csv branch runs for any source.
        String propertyName = e.getProperty().getName();
        Object value = this.getModel().getValue(propertyName);
        String sourceFrom = TypeConversionUtil.getStringValue("sourcefrom", this.getModel());
        CustomControl custom = this.getView().getControl("customcontrolap");
        switch (propertyName) {
            case "groupby":
                String stringValue = TypeConversionUtil.getStringValue("groupby", this.getModel());
                if (DataSrcTypeEnum.CSV.getType().equals(sourceFrom)) {
                    // A blank grouping frees the order combo to offer every checked node again,
                    // with its value cleared first.
                    if (StringUtils.isNotBlank(stringValue)) {
                        changedMetadataOrderCombo(stringValue);
                    } else {
                        // 表数据
                        TreeView tree = (TreeView) this.getView().getControl("treeviewap");
                        List<Map<String, Object>> selectNodes = tree.getTreeState().getSelectedNodes();
                        Map<String, String> treeNodeInfo = selectNodes.stream().collect(Collectors.toMap(selectNode -> (String) selectNode.get("id"), selectNode -> (String) selectNode.get("text"), (k1, k2) -> k1, LinkedHashMap::new));
                        this.getModel().setValue("orderfield", null);
                        ComboEditUtil.buildComboEdit(treeNodeInfo, "orderfield", this.getView());
                    }
                }
                break;
            case "csv":
                // Clearing the CSV record empties the tree and the Vue control and returns at
                // once.
                if (Objects.isNull(value)) {
                    entityIsNull(custom, sourceFrom);
                    return;
                }
                this.setSourceFromPropertyChanged();
                // A new record resets the form and rebuilds the tree with nothing checked, so no
                // earlier selection carries over to the new record's cards.
                this.reset();
                Long iscMetadataId = (Long) this.getModel().getValue("csv_id");
                List<CSVCardInfo> CSVCardInfoList = getEntityProperty(iscMetadataId);
                this.initAndSelectMetadataTree(Collections.EMPTY_LIST, CSVCardInfoList);
                DataSetDisplayUtil.sendDataInitVue(null, AbstractDatasetDisplayPlugin.PropsDataType.CASCADER_DATA_INIT.toString(), custom, sourceFrom, (String) this.getFormCustomParam("dataset_type"), getAllNumType());
                this.setFormShowCustomParam("");
                break;
        }

    }

    /**
     * Acts only when the grouping holds a comma, so a single grouped field leaves the order combo
     * as it was. The options are checked nodes, in tree order, that are grouped or also listed in
     * mulvalue, and the order value is then set to the grouping list. Example: groupby "a,b" and
     * mulvalue "m" with a, b, m, x checked gives options a, b, m and value a, b.
     */
    private void changedMetadataOrderCombo(String stringValue) {
        TreeView tree = (TreeView) this.getView().getControl("treeviewap");
        List<Map<String, Object>> selectNodes = tree.getTreeState().getSelectedNodes();
        if (stringValue.contains(",")) {
            List<String> selectGroupList = Arrays.stream(stringValue.split(",")).filter(t -> StringUtils.isNotBlank(t.trim())).collect(Collectors.toList());
            Map<String, String> treeNodeInfo = selectNodes.stream().collect(Collectors.toMap(selectNode -> (String) selectNode.get("id"), selectNode -> (String) selectNode.get("text"), (k1, k2) -> k1, LinkedHashMap::new));
            String mulValue = (String) this.getModel().getValue("mulvalue");
            Map<String, String> orderComboEdits = Maps.newHashMapWithExpectedSize(6);
            if (Objects.nonNull(mulValue)) {
                //计算列1, 计算列2
                List<String> mulValueList = Arrays.stream(mulValue.split(",")).filter(t -> StringUtils.isNotBlank(t.trim())).collect(Collectors.toList());
                //排序字段保留分组中的元素及度量
                orderComboEdits = treeNodeInfo.entrySet().stream().filter(entry -> selectGroupList.contains(entry.getKey()) || mulValueList.contains(entry.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (k1, k2) -> k1, LinkedHashMap::new));
            } else {
                //排序字段只保留分组中的元素
                orderComboEdits = treeNodeInfo.entrySet().stream().filter(entry -> selectGroupList.contains(entry.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (k1, k2) -> k1, LinkedHashMap::new));
            }
            // The old value is cleared before the options are rebuilt, so a stale field cannot
            // survive the narrowed list.
            this.getModel().setValue("orderfield", null);
            ComboEditUtil.buildComboEdit(orderComboEdits, "orderfield", this.getView());
            ComboEditUtil.buildComboEditValue(selectGroupList, "orderfield", this.getModel());
        }
    }

    /**
     * Resets the source, the "csv" value, the tree and the Vue control together so that none keeps
     * data from the removed record, and clears the form's custom parameter.
     */
    private void entityIsNull(CustomControl custom, String sourceFrom) {
        this.setSourceFromPropertyChanged();
        this.getModel().setValue("csv", null);
        this.reset();
        TreeView tree = (TreeView) this.getView().getControl("treeviewap");
        tree.deleteAllNodes();
        DataSetDisplayUtil.sendDataInitVue(null, AbstractDatasetDisplayPlugin.PropsDataType.CASCADER_DATA_INIT.toString(), custom, sourceFrom, (String) this.getFormCustomParam("dataset_type"), getAllNumType());
        this.setFormShowCustomParam("");
    }

    /**
     * 获取当前实体的字段集合
     *
     * @return
     */
    private List<CSVCardInfo> getEntityProperty(Long csvEntityId) {
        DynamicObject integrateObject = BusinessDataServiceHelper.loadSingleFromCache(csvEntityId, "far_csv_baseinfo");
        String data = integrateObject.getString("data");
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        List<CSVCardInfo> cardList = Lists.newArrayListWithExpectedSize(10);
        try {
            cardList = objectMapper.readValue(data, objectMapper.getTypeFactory().constructCollectionType(List.class, CSVCardInfo.class));
        } catch (Exception exception) {
            System.out.println();
        }
        return cardList;
    }

    /**
     * 初始化表节点，并展开
     *
     * @param selectNumbers
     * @param cubeNumList
     */
    private void initAndSelectMetadataTree(List<String> selectNumbers, List<CSVCardInfo> cubeNumList) {
        List<TreeNode> selectTreeNodeList = Lists.newArrayListWithExpectedSize(selectNumbers.size());
        if (cubeNumList.size() > 0) {
            TreeView tree = (TreeView) this.getView().getControl("treeviewap");
            tree.deleteAllNodes();
            TreeNode root = new TreeNode();
            root.setId("root");
            Set<String> numCache = Sets.newHashSetWithExpectedSize(cubeNumList.size());
            cubeNumList.forEach(CSVCardInfo -> {
                String propNumber = CSVCardInfo.getTableNumber();
                String propLabel = CSVCardInfo.getCardShowName();
                Integer cardType = CSVCardInfo.getCardType();
                TreeNode metadataNode = BCMTreeUtils.createTreeNode(propNumber, propLabel, propNumber, "root");
                if (selectNumbers.contains(propNumber)) {
                    selectTreeNodeList.add(metadataNode);
                }
                if (1 == (cardType)) {
                    numCache.add(propNumber);
                    metadataNode.setIcon("kdfont kdfont-zhishitu2");
                } else {
                    metadataNode.setIcon("kdfont kdfont-qushu2");
                }
                root.addChild(metadataNode);
            });
            tree.addNode(root);
            //号码
            if (numCache.size() > 0) {
                this.getPageCache().put("metanumtype", SerializationUtils.toJsonString(numCache));
            }
            //选中
            if (selectTreeNodeList.size() > 0) {
                tree.checkNodes(selectTreeNodeList);
            }
            //缓存已选择字段
            getView().getPageCache().put("csvselectcache", JSON.toJSONString(selectTreeNodeList));
            tree.expand("root");
        } else if (cubeNumList.size() == 0) {
            TreeView tree = (TreeView) this.getView().getControl("treeviewap");
            tree.deleteAllNodes();
            this.getPageCache().remove("metanumtype");
        }
    }



    /**
     * 树形结构选中事件
     *
     * @param treeNodeCheckEvent
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        // Tree checks are handled only while the source is CSV.
        String sourceFrom = (String) this.getModel().getValue("sourcefrom");
        if (DataSrcTypeEnum.CSV.getType().equals(sourceFrom)) {
            CSVTreeNodeCheck(treeNodeCheckEvent);
        }
    }

    /**
     * Rebuilds the combos from the nodes now checked, then always posts the event to the Vue
     * control. Value combos (singlevalselect for single-valued datasets, mulvalue otherwise) offer
     * only type-1 nodes and are rebuilt only when "metanumtype" exists. For other dataset types,
     * groupby and orderfield offer every checked node. When no node is left checked, the combos
     * keep their old options.
     */
    private void CSVTreeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        JSONObject dataObj = new JSONObject();
        Boolean checked = treeNodeCheckEvent.getChecked();
        dataObj.put("isChecked", checked);
        List<Map<String, Object>> selectNodeList = ((TreeView) treeNodeCheckEvent.getSource()).getTreeState().getSelectedNodes();
        Map<String, String> treeNodeInfo = selectNodeList.stream().collect(Collectors.toMap(selectNode -> (String) selectNode.get("id"), selectNode -> (String) selectNode.get("text"), (k1, k2) -> k1, LinkedHashMap::new));
        if (treeNodeInfo.size() > 0) {
            String metaNumType = this.getPageCache().get("metanumtype");
            String dataSetType = (String) getFormCustomParam("dataset_type");
            if (Objects.nonNull(metaNumType)) {
                // number 集合
                Set<String> metaNumSet = SerializationUtils.fromJsonString(metaNumType, Set.class);
                // 过滤出现在节点是指标的
                Map<String, String> filterTreeNodeInfo = selectNodeList.stream().filter((node -> metaNumSet.contains((String) node.get("id")))).collect(Collectors.toMap(selectNode -> (String) selectNode.get("id"), selectNode -> (String) selectNode.get("text"), (k1, k2) -> k1, LinkedHashMap::new));
                if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(dataSetType)) {
                    ComboEditUtil.buildComboEdit(filterTreeNodeInfo, "singlevalselect", this.getView());
                } else {
                    ComboEditUtil.buildComboEdit(filterTreeNodeInfo, "mulvalue", this.getView());
                }
            }
            if (!DataSetTypeEnum.SINGLE_VALUED.getType().equals(dataSetType)) {
                ComboEditUtil.buildComboEdit(treeNodeInfo, "orderfield", this.getView());
                ComboEditUtil.buildComboEdit(treeNodeInfo, "groupby", this.getView());
            }
            String currentNodeId = (String) treeNodeCheckEvent.getNodeId();
            // Unchecking also strips that node from any combo value already picked.
            if (!checked) {
                setMetadtaComboValue(currentNodeId);
            }
        }
        dataObj.put("checkedNodes", selectNodeList);
        String nodeId = String.valueOf(treeNodeCheckEvent.getNodeId());
        dataObj.put("clickNodeId", nodeId);
        dataObj.put("filters", DataSetDisplayUtil.filters);
        dataObj.put("dataType", AbstractDatasetDisplayPlugin.PropsDataType.METADATA_TREENODE_CHECK.toString());
        // Each payload carries the current time, so two otherwise identical messages still differ.
        dataObj.put("t", TimeServiceHelper.now());
        CustomControl custom = this.getView().getControl("customcontrolap");
        DataSetDisplayUtil.sendToVue(dataObj, custom);
    }

    /**
     * Removes the unchecked node id from the comma lists in mulvalue, groupby and orderfield, and
     * clears singlevalselect if it equals that id. Example: groupby "a,b,c" with b unchecked
     * becomes a, c. Only the first matching entry in each list is removed.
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
