/*
 * Edits a dataset whose source is an integration metadata object. The user picks a metadata type,
 * then a metadata object whose columns fill a tree, and edits an entry grid of columns with show
 * flags and conditions. On open, the saved dto data JSON refills the type, object, entry rows and
 * tree, then the return values are restored. initTreeNode stores the measure column numbers in the
 * page cache under MEASURE_SET, and buildReturnValueCombo reads them, so the tree must be built
 * before the combo. Field changes clear dependent values from top to bottom, and buildDatasetDto
 * checks required fields and writes the entry back into the dto.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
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
import kd.epm.far.business.common.dataset.dto.ColumnTypeEnum;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetMetadataVo;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.model.SourceStrategyEx;
import kd.epm.far.business.common.model.dto.ColumnInfo;
import kd.epm.far.common.common.util.BCMTreeUtils;
import kd.epm.far.common.common.util.LongUtil;

import org.apache.commons.collections.CollectionUtils;

public class DatasetPopMetadataPlugin extends AbsDatasetPopEditPlugin {
    /**
     * Model key for the id of the selected iscmetadata value; read when that value changes and
     * when the dto is built.
     */
    public static final String ISCMETADATA_ID = "iscmetadata_id";

    /**
     * Page cache key for the numbers of measure columns.
     */
    public static final String MEASURE_SET = "measure_set";
    /**
     * Tree icon for measure columns.
     */
    public static final String NUMTYPE = "kdfont kdfont-zhishitu2";

    /**
     * Restores a saved dataset: visibility first, then the type and object values, entry rows,
     * tree, combo items and selected return values, in that order.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DatasetDto dto = commonAfterCreate();
        if (!isCurPlugin()) {
            return;
        }
        setVisibleBySourceFrom();
        // A dataset with no saved data stops here, after visibility has been set.
        if (Objects.isNull(dto.getData())) {
            return;
        }
        DatasetDataVo datasetDataVo = JSON.parseObject(dto.getData(), new TypeReference<DatasetDataVo>() {});
        if (Objects.isNull(datasetDataVo.getMetadata())) {
            return;
        }
        this.getModel().setValue("metadatatype", datasetDataVo.getMetadata().getMetadataType());
        this.getModel().setValue("iscmetadata", datasetDataVo.getMetadata().getMetadataId());
        // initTreeNode must run before buildReturnValueCombo, because the combo reads the measure
        // set that initTreeNode writes to the page cache.
        buildEntity(datasetDataVo);
        initTreeNode(datasetDataVo.getMetadata().getMetadataId());
        buildReturnValueCombo();
        // Single mode keeps one column number; multi mode keeps a comma-joined list such as
        // "amt,qty".
        if (isSingle(dto)) {
            this.getModel().setValue("returnvalue", dto.getValue());
        } else {
            this.getModel().setValue("returnvalues", dto.getValue());
        }
        // A value of "amt,qty" becomes {amt, qty}, so the show flags of those two rows are set and
        // locked.
        if (Objects.nonNull(dto.getValue())) {
            afterReturnValueChanged(Sets.newHashSet(dto.getValue().split(",")));
        }
        // Any non-blank saved group-by ticks the checkbox; the group-by columns themselves are
        // worked out again on save.
        if (StringUtils.isNotBlank(dto.getGroupBy())) {
            this.getModel().setValue("groupbyfield", true);
        }
    }

    /**
     * Adds one entry row per saved column; buildCondition turns its filters into condition text.
     */
    private void buildEntity(DatasetDataVo datasetDataVo) {
        List<DatasetPropertyVo> propertyVo = datasetDataVo.getColumns();
        Set<String> hideColumns = datasetDataVo.getHideColumns();
        for (DatasetPropertyVo column : propertyVo) {
            // A null or empty hideColumns shows every row; with hideColumns {"org"}, only the org
            // row gets a false show flag.
            boolean showColumns = CollectionUtils.isEmpty(hideColumns) || !hideColumns.contains(column.getNumber());
            String condition = buildCondition(column.getFilters());
            addEntity(column.getNumber(), column.getName(), column.getSource(),
                    "", column.getType().toString(), condition, showColumns, null);
        }
    }

    // Places measure columns after the other columns.
    private void sortList(List<ColumnInfo> column) {
        // Equal kinds compare as 0, and List.sort is stable, so order inside each group is kept:
        // [amt(m), org, qty(m), period] becomes [org, period, amt, qty].
        column.sort(new Comparator<ColumnInfo>() {
            @Override
            public int compare(ColumnInfo o1, ColumnInfo o2) {
                boolean isMeasure1 = o1.isMeasure();
                boolean isMeasure2 = o2.isMeasure();
                if (isMeasure1 == isMeasure2) {
                    return 0;
                } else if (isMeasure1) {
                    return 1;
                } else {
                    return -1;
                }
            }
        });
    }

    /**
     * Loads the object's columns through the ISC_METADATA strategy and builds a two-level tree
     * under a node with id "root". It also caches a number-keyed node map and the set of measure
     * column numbers.
     */
    private void initTreeNode(Long metaDataId) {
        List<ColumnInfo> columns = SourceStrategyEx.getStrategy(DataSrcTypeEnum.ISC_METADATA.getType(), metaDataId).getColumn();
        sortList(columns);
        TreeView tree = this.getView().getControl("treeviewap");
        // Clearing first means picking another object replaces the tree instead of adding to it.
        tree.deleteAllNodes();
        TreeNode root = new TreeNode();
        root.setId("root");
        root.isDisabled();
        tree.addNode(root);
        Map<String, Map<String, String>> treeMap = Maps.newHashMapWithExpectedSize(16);
        Set<String> numCache = Sets.newHashSetWithExpectedSize(16);
        for (ColumnInfo column : columns) {
            String number = column.getNumber();
            String name = column.getName();
            String type = column.getType();
            TreeNode firstMetadataNode = BCMTreeUtils.createTreeNode(number, name, type, "root");
            // Top-level and child columns share one map keyed by number, so a repeated number
            // overwrites the earlier entry.
            treeMap.put(number, buildTreeMap(number, name, "", "root"));
            String icon = "kdfont kdfont-qushu2";
            if (column.isMeasure()) {
                icon = NUMTYPE;
                numCache.add(number);
            }
            firstMetadataNode.setIcon(icon);
            if (CollectionUtils.isNotEmpty(column.getColumns())) {
                List<ColumnInfo> childColumns = column.getColumns();
                sortList(childColumns);
                for (ColumnInfo childColumn : childColumns) {
                    String childNumber = childColumn.getNumber();
                    String childName = childColumn.getName();
                    String childType = childColumn.getType();
                    // The node label joins parent and child names, e.g. "Order_Amount", while the
                    // map stores only the child name with the parent number as its parent.
                    TreeNode childMetadataNode = BCMTreeUtils.createTreeNode(childNumber, name + "_" + childName, childType, number);
                    treeMap.put(childNumber, buildTreeMap(childNumber, childName, "", number));
                    String childIcon = "kdfont kdfont-qushu2";
                    if (childColumn.isMeasure()) {
                        childIcon = NUMTYPE;
                        numCache.add(childNumber);
                    }
                    childMetadataNode.setIcon(childIcon);
                    firstMetadataNode.addChild(childMetadataNode);
                }
            }
            root.addChild(firstMetadataNode);
        }
        tree.addNode(root);
        tree.updateNode(root);
        tree.expand("root");
        // The cached map and measure set let later events, such as buildReturnValueCombo, use the
        // columns without loading the strategy again.
        this.getPageCache().put("treeMap", JSON.toJSONString(treeMap));
        this.getPageCache().put(MEASURE_SET, SerializationUtils.toJsonString(numCache));
    }

    /**
     * Restricts the iscmetadata lookup by metadata type: "1" allows only ENTITY rows, "2" only
     * TABLE rows, and any other value shows a tip and cancels the lookup.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {

        String key = evt.getProperty().getName();
        if ("iscmetadata".equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) getControl("iscmetadata")).getQFilters();
            // Copying into a new list keeps the added type filter out of the list held by the
            // control.
            qFilterList = qFilterList == null ? new ArrayList<>() : new ArrayList<>(qFilterList);
            String metadataType = (String) this.getModel().getValue("metadatatype");
            if ("1".equals(metadataType)) {
                qFilterList.add(new QFilter("type", "=", "ENTITY"));
            } else if ("2".equals(metadataType)) {
                qFilterList.add(new QFilter("type", "=", "TABLE"));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u96c6\u6210\u5bf9\u8c61\u7c7b\u578b\u3002",
                        "DataSetDisplayPlugin_33", "epm-far-formplugin", new Object[0]));
                evt.setCancel(true);
            }
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    @Override
    protected void setVisibleBySourceFrom() {
        Set<String> showSet = Sets.newHashSet("metadatatype", "iscmetadata", "treeviewap");
        if (isSingle(this.getDto())) {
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
     * Fills the return value combo with the measure columns of the entry.
     */
    @Override
    protected void buildReturnValueCombo() {
        // Only entry rows whose number is in the cached measure set become combo items, so
        // MEASURE_SET must already hold initTreeNode's output.
        EntryGrid entryGrid = this.getControl("entryentity");

        Set<String> metaNumSet = SerializationUtils.fromJsonString(this.getPageCache().get(MEASURE_SET), Set.class);
        boolean single = isSingle(this.getDto());
        Set<String> returnValues = Sets.newHashSetWithExpectedSize(16);
        String comboKey;
        if (single) {
            comboKey = "returnvalue";
            Object value = this.getModel().getValue(comboKey);
            if (StringUtils.isNotBlank(value)) {
                returnValues.add(value.toString());
            }
        } else {
            comboKey = "returnvalues";
            Object value = this.getModel().getValue(comboKey);
            if (StringUtils.isNotBlank(value)) {
                String[] split = value.toString().split(",");
                // Blank pieces are dropped: "amt,,qty" gives {amt, qty}.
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
        // Keeps only values still present in the entry: with value "amt,qty" and rows org and amt,
        // the value becomes "amt". If none remain, the value is set to null.
        returnValues.retainAll(numbers);
        if (CollectionUtils.isNotEmpty(returnValues)) {
            // The join follows HashSet iteration order, not the order of the entry rows.
            this.getModel().setValue(comboKey, Joiner.on(",").join(returnValues));
        } else {
            this.getModel().setValue(comboKey, null);
        }

        ComboEdit comboEdit = (ComboEdit) getControl(comboKey);
        comboEdit.setComboItems(items);
    }


    /**
     * Each change clears the fields that depend on it. A new source resets everything below it, a
     * new type clears the object and return values, and a new object clears the return values and
     * rebuilds the tree.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (!isCurPlugin()) {
            return;
        }
        String propertyName = e.getProperty().getName();
        Object value = this.getModel().getValue(propertyName);
        switch (propertyName) {
            case "sourcefrom":
                setVisibleBySourceFrom();
                // paramHandler, from the parent class, is given the ISC_METADATA source type when
                // the source changes.
                paramHandler(DataSrcTypeEnum.ISC_METADATA);
                clearValue("metadatatype", "iscmetadata");
                clearReturnValues();
                break;
            case "metadatatype":
                clearEntity();
                clearTree();
                clearValue("iscmetadata", "returnvalue", "returnvalues");
                clearReturnValues();
                break;
            case "iscmetadata":
                clearTree();
                clearEntity();
                clearValue("returnvalue", "returnvalues");
                clearReturnValues();
                // When the object is cleared, the method stops once the tree, entry and values are
                // empty; otherwise it builds the tree for the new id.
                if (Objects.isNull(value)) {
                    return;
                }
                afterDataSelect(LongUtil.toLong(this.getModel().getValue(ISCMETADATA_ID)));
                break;
            case "returnvalues":
                // An emptied value re-enables the show flag of every row.
                if (Objects.isNull(value)) {
                    afterReturnValueChanged(Collections.emptySet());
                    return;
                }
                String[] split = value.toString().split(",");
                Set<String> values = Arrays.stream(split).filter((t) -> StringUtils.isNotBlank(t.trim())).collect(Collectors.toSet());
                afterReturnValueChanged(values);
                break;
            case "returnvalue":
                if (Objects.isNull(value)) {
                    afterReturnValueChanged(Collections.emptySet());
                    return;
                }
                afterReturnValueChanged(Sets.newHashSet(value.toString()));
                break;
            default:
                break;
        }
    }

    /**
     * Empties the items of the return value combo.
     */
    private void clearReturnValues() {
        boolean single = isSingle(this.getDto());
        String comboKey;
        if (single) {
            comboKey = "returnvalue";
        } else {
            comboKey = "returnvalues";
        }
        ComboEdit comboEdit = (ComboEdit) getControl(comboKey);
        comboEdit.setComboItems(Lists.newArrayListWithExpectedSize(16));
    }

    /**
     * Rows chosen as return values are shown and locked; all other rows stay editable.
     */
    private void afterReturnValueChanged(Set<String> values) {
        EntryGrid grid = this.getControl("entryentity");

        for (int i = 0; i < grid.getEntryData().getDataEntitys().length; i++) {
            String number = grid.getEntryData().getDataEntitys()[i].getString("numberfield");
            if (values.contains(number)) {
                // The index i addresses the same row in the model and the view, because the loop
                // walks the entry data in row order.
                this.getModel().setValue("showfield", true, i);
                this.getView().setEnable(false, i, "showfield");
            } else {
                this.getView().setEnable(true, i, "showfield");
            }
        }
    }

    /**
     * Rebuilding the combo removes a deleted column from the items and from the selected value.
     */
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        if (!isCurPlugin()) {
            return;
        }
        buildReturnValueCombo();
    }

    /**
     * Throws KDBizException when the object id or the return value is missing. Otherwise it writes
     * the value, the group-by and the data JSON into the dto.
     */
    @Override
    protected void buildDatasetDto(DatasetDto dto) {
        IDataModel model = this.getModel();
        Object dataId = model.getValue(ISCMETADATA_ID);
        if (!LongUtil.isvalidLong(dataId)) {
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u5b8c\u5584\u5fc5\u586b\u5b57\u6bb5\u3002",
                    "DataSetDisplayPlugin_25", "epm-far-formplugin", new Object[0]));
        }
        Set<String> returnValues;
        if (isSingle(dto)) {
            Object value = model.getValue("returnvalue");
            if (Objects.isNull(value) || StringUtils.isBlank(value)) {
                throw new KDBizException(ResManager.loadKDString("\u8bf7\u5b8c\u5584\u5fc5\u586b\u5b57\u6bb5\u3002",
                        "DataSetDisplayPlugin_25", "epm-far-formplugin", new Object[0]));
            }
            returnValues = Sets.newHashSet(value.toString());
            dto.setValue(value.toString());
        } else {
            Object values = model.getValue("returnvalues");
            if (Objects.isNull(values) || StringUtils.isBlank(values)) {
                throw new KDBizException(ResManager.loadKDString("\u8bf7\u5b8c\u5584\u5fc5\u586b\u5b57\u6bb5\u3002",
                        "DataSetDisplayPlugin_25", "epm-far-formplugin", new Object[0]));
            }
            // Blank pieces are dropped and duplicates merge, so "amt,amt,qty" is saved as a
            // two-item list.
            returnValues = Arrays.stream(values.toString().split(",")).filter((t) -> StringUtils.isNotBlank(t.trim())).collect(Collectors.toSet());
            dto.setValue(Joiner.on(",").join(returnValues));
        }
        boolean needGroup = (Boolean) this.getModel().getValue("groupbyfield");
        StringBuilder groupSb = new StringBuilder();
        DatasetDataVo datasetDataVo = new DatasetDataVo();
        datasetDataVo.setHideColumns(Sets.newHashSetWithExpectedSize(16));

        DatasetMetadataVo metadataVo = new DatasetMetadataVo();
        metadataVo.setMetadataType((String) model.getValue("metadatatype"));
        metadataVo.setMetadataId(LongUtil.toLong(dataId));
        datasetDataVo.setMetadata(metadataVo);
        EntryGrid grid = this.getControl("entryentity");
        for (DynamicObject entity : grid.getEntryData().getDataEntitys()) {
            String number = entity.getString("numberfield");
            // Non-return columns are either hidden or, when grouping, used as group-by columns
            if (!returnValues.contains(number)) {
                // Return columns are never hidden or grouped, whatever their show flag. With
                // return {amt}, rows org (shown) and period (hidden), and grouping on, hideColumns
                // is {period} and the group-by is "org".
                if (!entity.getBoolean("showfield")) {
                    datasetDataVo.getHideColumns().add(number);
                } else {
                    if (needGroup) {
                        groupSb.append(number).append(",");
                    }
                }
            }
            // Every row becomes a column, hidden ones included, with type FIXED_COLUMN, source
            // "metadata" and its number as id.
            DatasetPropertyVo vo = new DatasetPropertyVo();
            vo.setNumber(entity.getString("numberfield"));
            vo.setName(entity.getString("namefield"));
            vo.setType(ColumnTypeEnum.FIXED_COLUMN.getCode());
            vo.setSource("metadata");
            vo.setId(entity.getString("numberfield"));
            String condition = entity.getString("conditionfield");
            if (StringUtils.isNotBlank(condition)) {
                vo.setFilters(buildFilter(condition));
            }
            // The column list is created at the first row, so an empty entry leaves columns null.
            if (datasetDataVo.getColumns() == null) {
                datasetDataVo.setColumns(Lists.newArrayList(vo));
            } else {
                datasetDataVo.getColumns().add(vo);
            }
        }
        if (groupSb.length() == 0) {
            dto.setGroupBy(null);
        } else {
            // Drops the trailing comma: "org,period," becomes "org,period".
            dto.setGroupBy(groupSb.substring(0, groupSb.length() - 1));
        }
        dto.setExpression("");
        dto.setTempExpression("");
        dto.setData(JSON.toJSONString(datasetDataVo));
    }

    /**
     * Rebuilds only the tree for the new object; the entry is left as it is.
     */
    private void afterDataSelect(Long dataId) {
        initTreeNode(dataId);
    }
}
