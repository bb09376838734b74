/*
 * Edits a dataset whose rows come from a CSV record of type far_csv_baseinfo. When the form opens,
 * afterCreateNewData parses the DTO's saved JSON and restores the CSV selection, column rows, card
 * tree, return-value combo and group-by flag. initTree reads the CSV record's card list, builds
 * the tree and writes the page-cache entries that buildReturnValueCombo later reads, so the tree
 * must be built before the combo. On save, buildDatasetDto checks the form, then writes the
 * selected CSV, return values, hidden columns, group-by fields and column filters back into the
 * DTO.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.business.common.dataset.calculate.dto.CSVCardInfo;
import kd.epm.far.business.common.dataset.dto.ColumnTypeEnum;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetMetadataVo;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.perm.PermissionHelper;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.util.BCMTreeUtils;
import kd.epm.far.common.common.util.LongUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 数据集-CSV数据源编辑表单
 */
public class DataSetPopCSVPlugin extends AbsDatasetPopEditPlugin {

    /**
     * Page-cache key for a JSON set of the table numbers of cards whose type is 1; only entry rows
     * whose number is in this set are offered as return values.
     */
    public static final String MEASURE_SET = "measure_set";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Hooks the CSV base-data field so beforeF7Select can restrict its selection list.
        BasedataEdit basedataEdit = getControl("csv");
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // commonAfterCreate runs before the isCurPlugin check, so the shared setup happens even
        // when the CSV-specific restore below is skipped.
        DatasetDto dto = commonAfterCreate();
        if (!isCurPlugin()) {
            return;
        }

        // 数据源类型
        setVisibleBySourceFrom();

        // A DTO with no saved data has no CSV state to restore, so the form keeps only the
        // defaults set above.
        if (Objects.isNull(dto.getData())) {
            return;
        }
        DatasetDataVo datasetDataVo = JSON.parseObject(dto.getData(), new TypeReference<DatasetDataVo>(){});
        if (Objects.isNull(datasetDataVo.getMetadata())) {
            return;
        }

        // 基础信息
        this.getModel().setValue("csv", datasetDataVo.getMetadata().getMetadataId());
        // 基础列
        buildEntity(datasetDataVo);
        // 初始化树
        initTree(datasetDataVo.getMetadata().getMetadataId());
        // 初始化主字段下拉框
        buildReturnValueCombo();
        // 主字段
        if(isSingle(dto)) {
            // A single-value dataset stores one number in returnvalue; a multi-value one stores a
            // comma-joined list in returnvalues.
            this.getModel().setValue("returnvalue", dto.getValue());
        } else {
            this.getModel().setValue("returnvalues", dto.getValue());
        }
        if (Objects.nonNull(dto.getValue())) {
            // For example, a saved value of "a,b" gives the set {a, b}, and the rows numbered a
            // and b get showfield ticked and locked.
            this.afterReturnValueChanged(Sets.newHashSet(dto.getValue().split(",")));
        }
        // Any non-blank saved group-by string ticks the groupbyfield checkbox; the field list
        // itself is rebuilt from the rows on save.
        if (StringUtils.isNotBlank(dto.getGroupBy())) {
            this.getModel().setValue("groupbyfield", true);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt){
        String key = evt.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> qFilterList = ((BasedataEdit) this.getControl("csv")).getQFilters();
        if(qFilterList == null)
            qFilterList = new ArrayList<>();
        if("csv".equals(key)){
            Long currentModelId = getDMModelId();
            qFilterList.add(new QFilter("model", "=", currentModelId));
            qFilterList.add(new QFilter("status", "=", '1'));

            String appNum = ApplicationTypeEnum.getEnumByNumber(this.getBizAppId()).getAppnum();
            //F7过滤权限
            QFilter F7PermFilter = PermissionHelper.getReadAndWritePermFilterWithAppNum(
                    currentModelId,
                    "far_csv_baseinfo",
                    appNum
            );
            qFilterList.add(F7PermFilter);
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    /**
     * Empties the item list of whichever combo the DTO's single flag selects; the field's value is
     * cleared separately through clearValue.
     */
    private void clearReturnValues() {
        String comboKey;
        boolean single = this.isSingle(this.getDto());
        if (single) {
            comboKey = "returnvalue";
        } else {
            comboKey = "returnvalues";
        }
        ComboEdit comboEdit = getControl(comboKey);
        comboEdit.setComboItems(Lists.newArrayListWithExpectedSize(16));
    }

    /**
     * Adds one entry row per saved column. A row is shown unless its number is in hideColumns, so
     * a null or empty hideColumns shows every row. The row condition text is rebuilt from the
     * saved filters, and the property id is always blank.
     */
    private void buildEntity(DatasetDataVo datasetDataVo) {
        List<DatasetPropertyVo> propertyVo = datasetDataVo.getColumns();
        Set<String> hideColumns = datasetDataVo.getHideColumns();
        for (DatasetPropertyVo column : propertyVo) {
            boolean showColumns = CollectionUtils.isEmpty(hideColumns) || !hideColumns.contains(column.getNumber());
            String condition = this.buildCondition(column.getFilters());
            String propertyId = "";
            addEntity(column.getNumber(), column.getName(), column.getSource(), propertyId, column.getType().toString(), condition, showColumns, null);
        }
    }

    /**
     * Rows whose numberfield is a return value are forced visible and locked. Other rows are only
     * unlocked, and their showfield value is kept. The loop index is used directly as the model
     * row index.
     */
    private void afterReturnValueChanged(Set<String> values) {
        EntryGrid grid = getControl("entryentity");
        for (int i = 0; i < grid.getEntryData().getDataEntitys().length; i++) {
            String number = grid.getEntryData().getDataEntitys()[i].getString("numberfield");
            if (values.contains(number)) {
                this.getModel().setValue("showfield", true, i);
                this.getView().setEnable(false, i, "showfield");
            } else {
                this.getView().setEnable(true, i, "showfield");
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        if (!isCurPlugin()) {
            return;
        }

        String propertyName = e.getProperty().getName();
        Object value = this.getModel().getValue(propertyName);
        switch (propertyName) {
            // 数据源类型
            case "sourcefrom":
                this.setVisibleBySourceFrom();
                clearValue("csv");
                paramHandler(DataSrcTypeEnum.CSV);
                break;
            // 切换CSV
            case "csv":
                clearTree();
                clearEntity();
                clearValue("returnvalue", "returnvalues");
                clearReturnValues();
                if (Objects.isNull(value)) {
                    return;
                }
                // csv_id holds the primary key of the chosen base-data record, so the tree is
                // loaded from that id rather than from the property value.
                Long csvID = LongUtil.toLong(this.getModel().getValue("csv_id"));
                initTree(csvID);
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilding the combo after a row is deleted removes that row from the choices and drops it
     * from the selected values.
     */
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        if (!isCurPlugin()) {
            return;
        }
        this.buildReturnValueCombo();
    }

    /**
     * 根据数据源类型设置属性显隐
     */
    @Override
    protected void setVisibleBySourceFrom() {
        // The CSV field and card tree are always shown. The single or multiple flag decides
        // whether the single-value or multi-value panel, and the group-by checkbox, are added.
        Set<String> showSet = Sets.newHashSet("csv", "treeviewap");
        if(isSingle(this.getDto())) {
            showSet.add("singleflex");
            showSet.add("returnvalue");
        } else {
            showSet.add("mutiflex");
            showSet.add("returnvalues");
            showSet.add("groupbyfield");
        }
        setVisibleBySourceFrom(showSet);
    }

    /**
     * 初始化树
     */
    private void initTree(Long csvID) {
        // Every card becomes a child of a fixed "root" node, keyed by its table number and
        // labelled with its show name. treeMap records each node for the page cache; a repeated
        // table number overwrites the earlier map entry, but both nodes are still added.
        List<CSVCardInfo> CSVCardInfoList = getMetadataProperty(csvID);

        TreeView tree = getView().getControl("treeviewap");
        tree.deleteAllNodes();

        TreeNode root = new TreeNode();
        root.setId("root");
        root.isDisabled();
        tree.addNode(root);

        Map<String, Map<String, String>> treeMap = Maps.newHashMapWithExpectedSize(16);
        Set<String> numCache = Sets.newHashSetWithExpectedSize(16);
        for(CSVCardInfo column : CSVCardInfoList) {
            String number = column.getTableNumber();
            String name = column.getCardShowName();
            Integer type = column.getCardType();
            TreeNode firstMetadataNode = BCMTreeUtils.createTreeNode(number, name, number, "root");
            // 构造树
            treeMap.put(number, buildTreeMap(number, name, "", "root"));

            String icon = "kdfont kdfont-qushu2";
            // 类型为1的卡片使用zhishitu2图标，并记入指标缓存
            if (1 == type.intValue()) {
                icon = "kdfont kdfont-zhishitu2";
                numCache.add(number);
            }
            firstMetadataNode.setIcon(icon);
            root.addChild(firstMetadataNode);
        }
        tree.addNode(root);
        tree.updateNode(root);
        tree.expand("root");

        // 树节点缓存
        this.getPageCache().put("treeMap", JSON.toJSONString(treeMap));
        this.getPageCache().put(MEASURE_SET, SerializationUtils.toJsonString(numCache));
    }

    /**
     * 获取CSV对象
     *
     * @param csvID
     * @return CSV对象
     */
    private List<CSVCardInfo> getMetadataProperty(Long csvID) {
        // The CSV record's "data" field holds a JSON array of cards, read with Jackson into
        // CSVCardInfo objects. If parsing throws, the empty list is returned and the tree shows
        // only the root.
        DynamicObject integrateObject = BusinessDataServiceHelper.loadSingleFromCache(csvID, "far_csv_baseinfo");
        String data = integrateObject.getString("data");
        ObjectMapper objectMapper = new ObjectMapper();
        //忽略Json串中有而bean中没有的属性，不然会反序列化失败
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,false);
        List<CSVCardInfo> cardList = Lists.newArrayListWithExpectedSize(10);
        try {
            cardList = objectMapper.readValue(data, objectMapper.getTypeFactory().constructCollectionType(List.class, CSVCardInfo.class));
        }catch (Exception exception) {
            System.out.println();
        }
        return cardList;
    }

    @Override
    protected void buildReturnValueCombo() {
        EntryGrid entryGrid = getControl("entryentity");
        Set<String> metaNumSet = SerializationUtils.fromJsonString(this.getPageCache().get(MEASURE_SET), Set.class);
        boolean single = this.isSingle(this.getDto());
        Set<String> returnValues = Sets.newHashSetWithExpectedSize(16);
        String comboKey;
        if (single) {
            comboKey = "returnvalue";

            Object value = this.getModel().getValue("returnvalue");
            if (StringUtils.isNotBlank(value)) {
                returnValues.add(value.toString());
            }
        } else {
            comboKey = "returnvalues";

            Object value = this.getModel().getValue("returnvalues");
            if (StringUtils.isNotBlank(value)) {
                String[] split = value.toString().split(",");
                returnValues.addAll(Arrays.stream(split).filter(StringUtils::isNotBlank).collect(Collectors.toSet()));
            }
        }
        Set<String> numbers = Sets.newHashSetWithExpectedSize(entryGrid.getEntryData().getDataEntitys().length);
        List<ComboItem> items = Lists.newArrayListWithExpectedSize(16);
        for (DynamicObject dataEntity : entryGrid.getEntryData().getDataEntitys()) {
            String number = dataEntity.getString("numberfield");
            numbers.add(number);
            if (metaNumSet.contains(number)) {
                items.add(new ComboItem(new LocaleString(dataEntity.getString("namefield")), number));
            }
        }

        returnValues.retainAll(numbers);
        if (CollectionUtils.isNotEmpty(returnValues)) {
            // An empty result sets the field to null, so no stale joined string is left behind.
            this.getModel().setValue(comboKey, Joiner.on(",").join(returnValues));
        } else {
            this.getModel().setValue(comboKey, null);
        }
        ComboEdit comboEdit = getControl(comboKey);
        comboEdit.setComboItems(items);
    }

    @Override
    protected void buildDatasetDto(DatasetDto dto) {
        IDataModel model = this.getModel();
        // 选择CSV
        Object dataId = model.getValue("csv_id");
        if (!LongUtil.isvalidLong(dataId)) {
            throw new KDBizException(ResManager.loadKDString("请完善必填字段。","DataSetDisplayPlugin_25","epm-far-formplugin"));
        }

        Set<String> returnValues;
        boolean single = this.isSingle(dto);
        if (single) {
            Object value = model.getValue("returnvalue");
            if (Objects.isNull(value) || StringUtils.isBlank(value)) {
                throw new KDBizException(ResManager.loadKDString("请完善必填字段。","DataSetDisplayPlugin_25","epm-far-formplugin"));
            }
            returnValues = Sets.newHashSet(value.toString());
            dto.setValue(value.toString());
        } else {
            Object values = model.getValue("returnvalues");
            if (Objects.isNull(values) || StringUtils.isBlank(values)) {
                throw new KDBizException(ResManager.loadKDString("请完善必填字段。","DataSetDisplayPlugin_25","epm-far-formplugin"));
            }
            returnValues = Arrays.stream(values.toString().split(",")).filter(t -> StringUtils.isNotBlank(t.trim())).collect(Collectors.toSet());
            dto.setValue(Joiner.on(",").join(returnValues));
        }

        boolean needGroup = (Boolean) this.getModel().getValue("groupbyfield");
        StringBuilder groupSb = new StringBuilder();

        DatasetDataVo datasetDataVo = new DatasetDataVo();
        datasetDataVo.setHideColumns(Sets.newHashSetWithExpectedSize(16));
        DatasetMetadataVo metadataVo = new DatasetMetadataVo();
        metadataVo.setMetadataType((String) model.getValue("metadatatype"));
        Long csvId = LongUtil.toLong(dataId);
        // The CSV id is saved in both the metadata VO and the DTO.
        metadataVo.setMetadataId(csvId); // csvID
        // 保存csvId信息
        dto.setMetadataId(csvId);
        datasetDataVo.setMetadata(metadataVo);

        EntryGrid grid = getControl("entryentity");
        // Return-value rows are neither hidden nor grouped. Other rows go to hideColumns when
        // showfield is unticked, or into the group-by list when visible and grouping is on. Every
        // row, whatever its state, is still written as a fixed column with source "metadata" and
        // id equal to its number.
        for (DynamicObject entity : grid.getEntryData().getDataEntitys()) {
            String number = entity.getString("numberfield");
            // 是返回值，略过: 是非返回值 且 显示属性 为true，则需要分组
            if (!returnValues.contains(number)) {
                if (!entity.getBoolean("showfield")) {
                    datasetDataVo.getHideColumns().add(number);
                } else {
                    if (needGroup) {
                        groupSb.append(number).append(",");
                    }
                }
            }

            DatasetPropertyVo vo = new DatasetPropertyVo();
            // 字段
            vo.setNumber(entity.getString("numberfield"));
            vo.setName(entity.getString("namefield"));
            vo.setType(ColumnTypeEnum.FIXED_COLUMN.getCode());
            vo.setSource("metadata");
            vo.setId(entity.getString("numberfield"));

            // A row gets filters only when its condition text is non-blank; otherwise the column
            // keeps no filters.
            String condition = entity.getString("conditionfield");
            if (StringUtils.isNotBlank(condition)) {
                vo.setFilters(buildFilter(condition));
            }
            if (datasetDataVo.getColumns() == null) {
                datasetDataVo.setColumns(Lists.newArrayList(vo));
            } else {
                datasetDataVo.getColumns().add(vo);
            }
        }
        // 分组字段
        if(groupSb.length() == 0) {
            dto.setGroupBy(null);
        } else {
            // Drops the trailing comma the loop appends, so "a,b," is saved as "a,b"; with no
            // grouped rows the group-by is null.
            dto.setGroupBy(groupSb.substring(0, groupSb.length()-1));
        }

        // Both expression fields are cleared, so a CSV dataset keeps its whole definition in the
        // data JSON.
        dto.setExpression(null);
        dto.setTempExpression(null);
        dto.setData(JSON.toJSONString(datasetDataVo));
    }
}
