/*
 * Drives the dataset editor form when its data comes from an integration-service metadata object
 * or a voucher model, keeping the field tree, the value, group and order combos and an embedded
 * Vue control in step. When the form opens for edit, or when the formula dialog returns a
 * DatasetDto, afterCreateNewDataEdit fills the model from the DTO, rebuilds the tree, trims the
 * saved columns and the value, groupBy and orderBy strings to what is still available, then fills
 * the combos and sends the columns to the Vue control. After that, user actions arrive as property
 * changes and tree checks. Choosing a source or a type resets the tree and Vue state, and each
 * check or uncheck rebuilds the combo options and drops values that are no longer selected. State
 * is shared through the inherited dataSetDtoAfterNew field and the page cache, whose metanumtype
 * entry holds the field ids accepted as numeric values.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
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
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.model.SourceStrategyEx;
import kd.epm.far.business.common.util.ComboEditUtil;
import kd.epm.far.business.epbs.enums.VoucherModelTypeEnum;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.TypeConversionUtil;
import kd.epm.far.formplugin.common.util.DataSetDisplayUtil;

/**
 * 数据集 - 数据来源：集成服务插件
 */
public class IntegrationServiceDatasetPlugin extends DataSetDisplayPlugin {

    @Override
    public void registerListener(EventObject e) {
        // The tree is assumed to exist on the form, while the two F7 fields are null-checked
        // because either may be absent from the layout.
        TreeView treeView = this.getControl("treeviewap");
        treeView.addTreeNodeCheckListener(this);
        BasedataEdit basedataEdit = this.getControl("iscmetadata");
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit voucher = this.getControl("voucher");

        addClickListeners("btn_cat_formula");

        if (voucher != null) {
            voucher.addBeforeF7SelectListener(this);
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        String sourceFrom = (String) this.getModel().getValue("sourcefrom");
        // Only an edit of an existing dataset from one of the two sources this plugin handles is
        // rebuilt from a stored DTO; new datasets and other sources leave the form as the parent
        // set it up.
        if ((DataSrcTypeEnum.ISC_METADATA.getType().equals(sourceFrom) || DataSrcTypeEnum.EPM_VOUCHER.getType().equals(sourceFrom)) && OperationStatus.EDIT.equals(status)) {
            // true makes afterCreateNewDataEdit build the DTO first, through buildDataSetDto,
            // before it fills the form.
            afterCreateNewDataEdit(true);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        final String actionId = evt.getActionId();
        String sourceFrom = (String) this.getModel().getValue("sourcefrom");
        // Only the formula-dialog callback is handled here; every other action id goes to the
        // parent unchanged.
        if (AbstractDatasetDisplayPlugin.CallBackType.EVENT_CASCADER_CAT_FORMULA.toString().equals(actionId)) {
            final Object returnData = evt.getReturnData();
            // The dialog closing without returning data leaves the current DTO and the form as
            // they were.
            if (returnData == null) {
                return;
            }
            this.dataSetDtoAfterNew = (DatasetDto) returnData;
            if (DataSrcTypeEnum.ISC_METADATA.getType().equals(sourceFrom)) {
                if (this.dataSetDtoAfterNew != null) {
                    // A metadata id that is null or 0 means the DTO has no metadata object to
                    // show, so the parent's afterCreateNewDataEdit is called directly and this
                    // class's tree and combo rebuild is skipped.
                    if(this.dataSetDtoAfterNew.getMetadataId() == null || this.dataSetDtoAfterNew.getMetadataId().longValue() == 0L){
                        //没有元数据独有内容，
                        this.buildSourceComboEdit();
                        super.afterCreateNewDataEdit(false);
                    }else{
                        // With a real metadata id, refreshISC stores the DTO and runs this class's
                        // full rebuild without calling buildDataSetDto again.
                        this.refreshISC(this.dataSetDtoAfterNew);
                    }
                }
            }else{
                // Voucher and other sources always take the parent's rebuild path, whatever the
                // metadata id is.
                if (this.dataSetDtoAfterNew != null) {
                    //没有元数据独有内容，
                    this.buildSourceComboEdit();
                    super.afterCreateNewDataEdit(false);
                }
            }
        } else {
            super.closedCallBack(evt);
        }
    }


    /**
     * 按钮监听事件
     */
    @Override
    public void click(EventObject evt) {
        // The parent handles the click first; this override only adds the formula button, which
        // asks the Vue control to open its formula cascader.
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btn_cat_formula".equals(key)) {
            CustomControl custom = this.getView().getControl("customcontrolap");
            DataSetDisplayUtil.sendToVue(AbstractDatasetDisplayPlugin.PropsDataType.CASCADER_CAT_FORMULA.toString(), custom);
        }
    }

    /**
     * Overridden with an empty body, so toolbar item clicks on this form do nothing here and are
     * not passed to the parent.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    @Override
    public void customEvent(CustomEventArgs evt) {
        final String eventName = evt.getEventName();
        final String eventArgs = evt.getEventArgs();
        // An event without a name cannot be routed, so it is logged and dropped.
        if (StringUtils.isEmpty(eventName)) {
            log.info("customEvent eventName is empty");
            return;
        }
        // 打开公式界面
        if (eventName.equals(AbstractDatasetDisplayPlugin.CallBackType.EVENT_CASCADER_CAT_FORMULA.toString())) {
            // The formula event is acted on only when the running plugin is this exact class; a
            // subclass or another plugin name returns here and does not fall through to the parent
            // either.
            if (!getPlugin().getPluginName().equals(IntegrationServiceDatasetPlugin.class.getCanonicalName())) {
                return;
            }
            openFormulaView(eventArgs, this, this.getView());
        }else{
            // Any event other than the formula event is left to the parent.
            super.customEvent(evt);
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        // The filters always come from the iscmetadata control, also for the voucher field, and
        // they are copied into a new list so the filters added below are not appended to the list
        // the control returned.
        List<QFilter> qFilterList = ((BasedataEdit) this.getControl("iscmetadata")).getQFilters();
        qFilterList = qFilterList == null ? new ArrayList<>() : new ArrayList<>(qFilterList);
        if ("iscmetadata".equals(key)) {
            String type = (String) this.getModel().getValue("metadatatype");
            // Metadata type 1 limits the F7 list to ENTITY objects and type 2 to TABLE objects;
            // with no type chosen, the user is told to pick one and the F7 is cancelled.
            if ("1".equals(type)) {
                qFilterList.add(new QFilter("type", "=", "ENTITY"));
            } else if ("2".equals(type)) {
                qFilterList.add(new QFilter("type", "=", "TABLE"));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择集成对象类型。", "DataSetDisplayPlugin_33", "epm-far-formplugin", new Object[0]));
                evt.setCancel(true);
            }
            // The filter parameter is set even on the cancelled path, holding only the copied base
            // filters.
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));

        }
        if ("voucher".equals(key)) {
            String type = (String) this.getModel().getValue("vouchertype");
            // The voucher list is limited to models whose type number matches the voucher type
            // chosen on the form.
            VoucherModelTypeEnum typeEnum = VoucherModelTypeEnum.getByIndex(type);
            qFilterList.add(new QFilter("type.number", "=", typeEnum.getNumber()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    @Override
    protected void refreshISC(DatasetDto dto) {
        // Stores the given DTO and reruns the form rebuild with init false, so the DTO is used as
        // it is and not rebuilt.
        this.dataSetDtoAfterNew = dto;
        afterCreateNewDataEdit(false);
    }

    @Override
    public void afterCreateNewDataEdit(boolean init) {
        // 初始化数据
        if (init) {
            // Only the first fill after opening builds the DTO; refresh calls pass false and reuse
            // the DTO stored on the field.
            this.dataSetDtoAfterNew = this.buildDataSetDto(this.dataSetDtoAfterNew);
        }
        // Nothing is filled unless a DTO exists and its source type counts as metadata-based by
        // DataSetDisplayUtil.
        if (this.dataSetDtoAfterNew != null && DataSetDisplayUtil.isMetadtaSrcType(this.dataSetDtoAfterNew)) {
            this.getModel().setValue("metadatatype", this.dataSetDtoAfterNew.getMetadataType());
            this.getModel().setValue("iscmetadata", this.dataSetDtoAfterNew.getMetadataId());

            // The voucher is written only when its id is a valid long, so an unset voucher id does
            // not overwrite the field.
            if (LongUtil.isvalidLong(this.dataSetDtoAfterNew.getVoucherId())) {
                this.getModel().setValue("voucher", this.dataSetDtoAfterNew.getVoucherId());
            }
            this.getModel().setValue("vouchertype", this.dataSetDtoAfterNew.getVoucherType());

            // The DTO data column holds JSON whose columns list is the set of fields saved with
            // the dataset.
            final DatasetDataVo datasetDataVo = JSON.parseObject(this.dataSetDtoAfterNew.getData(), new TypeReference<DatasetDataVo>() {}, new Feature[0]);
            final List<DatasetPropertyVo> propertyVo = datasetDataVo.getColumns();
            // An empty column list only raises a tip; the rebuild still runs with no selected
            // fields.
            if (propertyVo.size() <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("不存在集成对象数据", "DataSetDisplayPlugin_22", "epm-far-formplugin", new Object[0]));
            }
            // The saved column numbers become the nodes to pre-select in the tree that
            // initAndSelectTree builds.
            List<String> selectNumbers = propertyVo.stream().map(DatasetPropertyVo::getNumber).collect(Collectors.toList());
            Long sourceId = null;
            // Voucher datasets look up their columns by voucher id; every other source uses the
            // metadata id that was written to the model a few lines above.
            if (DataSrcTypeEnum.EPM_VOUCHER.getType().equals(this.dataSetDtoAfterNew.getDataSrcType())) {
                sourceId = this.dataSetDtoAfterNew.getVoucherId();
            } else {
                sourceId = (Long) this.getModel().getValue("iscmetadata_id");
            }
            initAndSelectTree(selectNumbers, SourceStrategyEx.getStrategy(this.dataSetDtoAfterNew.getDataSrcType(), sourceId).getColumn());

            // This call also removes from propertyVo every column that is not among the cached
            // tree nodes, so the combos and the Vue payload below see only the columns that
            // remain.
            Set<String> userSelectNodes = getExactTreeNodeIds(propertyVo);

            // The value, groupBy and orderBy strings on the DTO are pruned before
            // setOtherMetadataCombo reads them, so values that no longer exist are not put back
            // into the combos.
            buildIscParams(userSelectNodes);

            setOtherMetadataCombo(propertyVo, this.dataSetDtoAfterNew);
            initEditMetadataCustomEvent(propertyVo);
        }
    }

    /**
     * Matches each saved column to a tree node read from the page cache under ISC_SelectNode, by
     * id. A match takes the node text as the column's name and adds the id to the returned set; a
     * column with no match is removed from propertyVo in place. For example, columns a, b, c with
     * cached nodes a and c leave propertyVo as a, c and return {a, c}.
     */
    private Set<String> getExactTreeNodeIds(List<DatasetPropertyVo> propertyVo) {
        Set<String> userSelectNodes = Sets.newHashSetWithExpectedSize(6);
        String iscSelectNode = this.getView().getPageCache().get("ISC_SelectNode");
        List<DatasetPropertyVo> clearPo = new ArrayList<>(12);
        // With no cached nodes, nothing is matched or removed and the returned set is empty, which
        // makes buildIscParams drop every groupBy entry.
        if (StringUtils.isNotEmpty(iscSelectNode)) {
            List<TreeNode> treeNodes = JSON.parseObject(iscSelectNode, new TypeReference<List<TreeNode>>() {}, new Feature[0]);
            for (DatasetPropertyVo datasetPropertyVo : propertyVo) {
                String id = datasetPropertyVo.getId();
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
            // Removal waits until after the loop because removing from the list while the for-each
            // runs over it would throw.
            propertyVo.removeAll(clearPo);
        }
        return userSelectNodes;
    }

    /**
     * Rewrites the DTO's comma-separated value, groupBy and orderBy strings, keeping only entries
     * that are still valid. Values must be in the numeric set from the page cache. Group fields
     * must be among the matched tree nodes and must not already be a value. Order fields must be a
     * kept value or a kept group.
     */
    private void buildIscParams(Set<String> userSelectNodes) {
        String measures = this.getPageCache().get("metanumtype");
        Set<String> numCache = JSON.parseObject(measures, new TypeReference<Set<String>>() {}, new Feature[0]);

        //过滤value、groupBy、order中已失效的字段
        String value = this.dataSetDtoAfterNew.getValue();
        StringBuilder valueSb = new StringBuilder();
        Set<String> valueSet = new HashSet<>(12);
        if (StringUtils.isNotEmpty(value)) {
            String[] split = value.split(",");
            for (String s : split) {
                // Example: value "amt,qty,name" with numeric set {amt, qty} becomes "amt,qty".
                // Entries are not trimmed, so " qty" would not match.
                if (numCache.contains(s)) {
                    if (valueSb.length() > 0) {
                        valueSb.append(",");
                    }
                    valueSb.append(s);
                    valueSet.add(s);
                }
            }
        }
        // The rebuilt string replaces the old one even when it is empty, so a value with no valid
        // entries ends up as "".
        this.dataSetDtoAfterNew.setValue(valueSb.toString());

        String groupBy = this.dataSetDtoAfterNew.getGroupBy();
        StringBuilder groupSb = new StringBuilder();
        Set<String> groupsSet = new HashSet<>(12);
        if (StringUtils.isNotEmpty(groupBy)) {
            String[] split = groupBy.split(",");
            for (String s : split) {
                // Example: groupBy "org,amt" with matched nodes {org, amt} and values {amt} keeps
                // only "org", because amt is already a value.
                if (userSelectNodes.contains(s) &&  !valueSet.contains(s)) {   //分组字段已经在值列，或者value中就不在保留
                    if (groupSb.length() > 0) {
                        groupSb.append(",");
                    }
                    groupSb.append(s);
                    groupsSet.add(s);
                }
            }
        }
        this.dataSetDtoAfterNew.setGroupBy(groupSb.toString());

        String orderBy = this.dataSetDtoAfterNew.getOrderBy();
        StringBuilder orderBySb = new StringBuilder();
        String[] split;
        if (StringUtils.isNotEmpty(orderBy)) {
            split = orderBy.split(",");
            for (String s : split) {
                // Example: orderBy "org,name" with values {amt} and groups {org} keeps "org"; a
                // field that is neither a value nor a group cannot be an order field.
                if (valueSet.contains(s) || groupsSet.contains(s)) {
                    if (orderBySb.length() > 0) {
                        orderBySb.append(",");
                    }
                    orderBySb.append(s);
                }
            }
        }
        this.dataSetDtoAfterNew.setOrderBy(orderBySb.toString());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        Object value = this.getModel().getValue(propertyName);
        final String sourceFrom = TypeConversionUtil.getStringValue("sourcefrom", this.getModel());
        CustomControl custom = this.getView().getControl("customcontrolap");
        switch (propertyName) {
            case "groupby":
                String stringValue = TypeConversionUtil.getStringValue("groupby", this.getModel());
                // Group-by changes matter only for the two sources this plugin handles.
                if (DataSrcTypeEnum.ISC_METADATA.getType().equals(sourceFrom) || DataSrcTypeEnum.EPM_VOUCHER.getType().equals(sourceFrom)) {
                    if (StringUtils.isNotBlank(stringValue)) {
                        // With a group-by chosen, the order options are narrowed by
                        // changedMetadataOrderCombo.
                        changedMetadataOrderCombo(stringValue);
                    } else {
                        TreeView tree = this.getView().getControl("treeviewap");
                        List<Map<String, Object>> selectNodes = tree.getTreeState().getSelectedNodes();
                        // With group-by cleared, every checked tree node becomes an order option
                        // again, in tree order; a duplicate id keeps its first text.
                        Map<String, String> treeNodeInfo = selectNodes.stream().collect(Collectors.toMap(selectNode -> (String) selectNode.get("id"), selectNode -> (String) selectNode.get("text"), (k1, k2) -> k1, LinkedHashMap::new));
                        // The order value is cleared before the combo is rebuilt, so the field
                        // does not keep a value that may not be among the new options.
                        this.getModel().setValue("orderfield", (Object) null);
                        ComboEditUtil.buildComboEdit(treeNodeInfo, "orderfield", this.getView());
                    }
                }
                break;
            case "iscmetadata":
                // Clearing the metadata object resets the form through metadataIsNull and stops
                // here.
                if (Objects.isNull(value)) {
                    metadataIsNull(custom, sourceFrom);
                    return;
                }
                this.setSourceFromPropertyChanged();
                // A new metadata object starts from a reset form and a tree of its columns with
                // nothing selected, and the Vue control gets an init message with no dimension
                // data.
                reset();
                Long iscMetadataId = (Long) getModel().getValue("iscmetadata_id");
                initAndSelectTree(Collections.emptyList(), SourceStrategyEx
                        .getStrategy(DataSrcTypeEnum.ISC_METADATA.getType(), iscMetadataId).getColumn());
                DataSetDisplayUtil.sendDataInitVue(null, AbstractDatasetDisplayPlugin.PropsDataType.CASCADER_DATA_INIT.toString(), custom, sourceFrom,
                        (String) this.getFormCustomParam("dataset_type"), this.getAllNumType());
                this.setFormShowCustomParam("");
                break;
            case "voucher":
                if (Objects.isNull(value)) {
                    metadataIsNull(custom, sourceFrom);
                    return;
                }
                this.setSourceFromPropertyChanged();
                // A voucher value is a DynamicObject, so its id is read from it directly instead
                // of from a separate id property.
                initAndSelectTree(Collections.emptyList(), SourceStrategyEx.getStrategy(DataSrcTypeEnum.EPM_VOUCHER.getType(), ((DynamicObject) value).getLong("id")).getColumn());
                DataSetDisplayUtil.sendDataInitVue(null, AbstractDatasetDisplayPlugin.PropsDataType.CASCADER_DATA_INIT.toString(), custom, sourceFrom,
                        (String) this.getFormCustomParam("dataset_type"), this.getAllNumType());
                this.setFormShowCustomParam("");
                // Unlike the metadata branch, the voucher branch clears only these fields instead
                // of calling reset.
                this.clearValue("textareafield", "detailfield", "groupby", "orderfield", "topfield", "singleextendval", "mulvalue", "singlevalselect");
                break;
            case "metadatatype":
            case "vouchertype":
                // A type that is cleared is ignored; choosing a type clears the Vue cascader and
                // then resets the source, because the old object may not match the new type.
                if (Objects.isNull(value)) {
                    return;
                }
                DataSetDisplayUtil.sendToVue(AbstractDatasetDisplayPlugin.PropsDataType.CASCADER_DATA_CLEAR.toString(), custom);
                metadataIsNull(custom, sourceFrom);
                break;
            case "mulvalue":
                if ((DataSrcTypeEnum.ISC_METADATA.getType().equals(sourceFrom) || DataSrcTypeEnum.EPM_VOUCHER.getType().equals(sourceFrom))) {
                    if (Objects.nonNull(value)) {
                        // Picking values triggers setMulValueChanged, which removes any entry not
                        // in the numeric set.
                        setMulValueChanged();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Resets the form once no source object is chosen. It clears iscmetadata, or voucher when the
     * source is a voucher model, resets the model, empties the tree and sends the Vue control an
     * init message with no data.
     */
    private void metadataIsNull(CustomControl custom, String sourceFrom) {
        this.setSourceFromPropertyChanged();
        String clearKey = "iscmetadata";
        if (DataSrcTypeEnum.EPM_VOUCHER.getType().equals(sourceFrom)) {
            clearKey = "voucher";
        }
        this.getModel().setValue(clearKey, null);
        this.reset();
        TreeView tree = this.getView().getControl("treeviewap");
        tree.deleteAllNodes();
        DataSetDisplayUtil.sendDataInitVue(null, AbstractDatasetDisplayPlugin.PropsDataType.CASCADER_DATA_INIT.toString(), custom, sourceFrom,
                (String) this.getFormCustomParam("dataset_type"), this.getAllNumType());
        this.setFormShowCustomParam("");
    }

    /**
     * Keeps in mulvalue only the entries found in the cached numeric set and writes the joined
     * result back. Each removed entry raises a tip that shows its name from a page-cache map keyed
     * by the metadata id plus "name"; the name is null when that map is missing. Example:
     * "amt,org" with numeric set {amt} becomes "amt" and a tip is shown for org.
     */
    private void setMulValueChanged() {
        String stringValue = TypeConversionUtil.getStringValue("mulvalue", this.getModel());
        List<String> mulValueList = Lists.newArrayListWithExpectedSize(16);
        // Splitting a value such as ",amt," gives empty pieces, and these are filtered out along
        // with blank ones.
        mulValueList.addAll(Arrays.asList(stringValue.split(",")).stream().filter(t -> StringUtils.isNotBlank(t.trim())).collect(Collectors.toList()));
        Long iscMetadataId = (Long) this.getModel().getValue("iscmetadata_id");
        String metaNumType = this.getPageCache().get("metanumtype");
        // Without a cached numeric set, nothing is checked and mulvalue is left as it is.
        if (Objects.nonNull(metaNumType)) {
            Set<String> metaNumSet = SerializationUtils.fromJsonString(metaNumType, Set.class);
            String metadtaNameCache = this.getPageCache().get(iscMetadataId + "name");
            Map<String, String> nameCache = Maps.newHashMapWithExpectedSize(10);
            if (Objects.nonNull(metadtaNameCache)) {
                nameCache = SerializationUtils.fromJsonString(metadtaNameCache, Map.class);
            }
            for (ListIterator<String> mulValueIterator = mulValueList.listIterator(); mulValueIterator.hasNext(); ) {
                String mulValue = mulValueIterator.next();
                if (!metaNumSet.contains(mulValue)) {
                    // Removal goes through the ListIterator so the list can shrink while it is
                    // being walked.
                    mulValueIterator.remove();
                    this.getView().showTipNotification(ResManager.loadKDString("【%s】 不是数值型类型，请选择数值类型度量值", "DataSetDisplayPlugin_24", "epm-far-formplugin", new Object[]{nameCache.get(mulValue)}));
                }


            }
            String mulValueJoined = String.join(",", mulValueList);
            this.getModel().setValue("mulvalue", mulValueJoined);
        }
    }

    @Override
    public void treeNodeCheck(final TreeNodeCheckEvent treeNodeCheckEvent) {
        String sourceFrom = (String) this.getModel().getValue("sourcefrom");
        // Tree checks are handled only for integration-service metadata and voucher sources; any
        // other source ignores them here.
        if (DataSrcTypeEnum.ISC_METADATA.getType().equals(sourceFrom) || DataSrcTypeEnum.EPM_VOUCHER.getType().equals(sourceFrom)) {
            this.metadataTreeNodeCheck(treeNodeCheckEvent);
        }

    }

    /**
     * Rebuilds the value, group and order combo options from the tree nodes now checked, clears
     * the node from chosen values when it was unchecked, then sends the check state to the Vue
     * control.
     */
    private void metadataTreeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        JSONObject dataObj = new JSONObject();
        Boolean checked = treeNodeCheckEvent.getChecked();
        dataObj.put("isChecked", checked);
        List<Map<String, Object>> selectNodeList = ((TreeView) treeNodeCheckEvent.getSource()).getTreeState().getSelectedNodes();
        // Maps node id to text in tree order; a duplicate id keeps its first text.
        Map<String, String> treeNodeInfo = selectNodeList.stream().collect(Collectors.toMap(selectNode -> (String) selectNode.get("id"), selectNode -> (String) selectNode.get("text"), (k1, k2) -> k1, LinkedHashMap::new));
        String metaNumType = this.getPageCache().get("metanumtype");
        String dataSetType = (String) this.getFormCustomParam("dataset_type");
        if (Objects.nonNull(metaNumType)) {
            Set<String> metaNumSet = SerializationUtils.fromJsonString(metaNumType, Set.class);
            // Value options are limited to checked nodes whose ids are in the numeric set. A
            // single-valued dataset fills singlevalselect; any other type fills mulvalue.
            Map<String, String> filterTreeNodeInfo = selectNodeList.stream().filter(node -> metaNumSet.contains((String) node.get("id"))).collect(Collectors.toMap(selectNode -> (String) selectNode.get("id"), selectNode -> (String) selectNode.get("text"), (k1, k2) -> k1, LinkedHashMap::new));
            if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(dataSetType)) {
                ComboEditUtil.buildComboEdit(filterTreeNodeInfo, "singlevalselect", this.getView());
            } else {
                ComboEditUtil.buildComboEdit(filterTreeNodeInfo, "mulvalue", this.getView());
            }
        }
        // Group and order fields exist only for datasets that are not single-valued, and they
        // offer every checked node.
        if (!DataSetTypeEnum.SINGLE_VALUED.getType().equals(dataSetType)) {
            ComboEditUtil.buildComboEdit(treeNodeInfo, "orderfield", this.getView());
            ComboEditUtil.buildComboEdit(treeNodeInfo, "groupby", this.getView());
        }
        //  点击的节点
        String currentNodeId = (String) treeNodeCheckEvent.getNodeId();
        // Only an uncheck removes the node from chosen values; a check merely adds options.
        if (!checked) {
            setMetadtaComboValue(currentNodeId);
        }

        dataObj.put("checkedNodes", selectNodeList);
        String nodeId = String.valueOf(treeNodeCheckEvent.getNodeId());
        dataObj.put("clickNodeId", nodeId);
        // The payload carries the check flag, all checked nodes, the clicked node id, the shared
        // filters from DataSetDisplayUtil, the message type and the current time.
        dataObj.put("filters", DataSetDisplayUtil.filters);
        dataObj.put("dataType", AbstractDatasetDisplayPlugin.PropsDataType.METADATA_TREENODE_CHECK.toString());
        dataObj.put("t", TimeServiceHelper.now());
        // 向vue发送消息
        CustomControl custom = this.getView().getControl("customcontrolap");
        DataSetDisplayUtil.sendToVue(dataObj, custom);
    }

    /**
     * Takes the unchecked node id out of the chosen mulvalue, groupby and orderfield lists and
     * clears singlevalselect when it was that node. Example: groupby ",org,dept," with dept
     * unchecked becomes org. Each list is filtered with the same blank-dropping split before the
     * id is removed.
     */
    private void setMetadtaComboValue(String currentNodeId) {
        String mulValue = (String) this.getModel().getValue("mulvalue");
        if (kd.bos.util.StringUtils.isNotEmpty(mulValue)) {
            List<String> strings = Arrays.stream(mulValue.split(",")).filter(t -> StringUtils.isNotBlank(t.trim())).collect(Collectors.toList());
            strings.remove(currentNodeId);
            ComboEditUtil.buildComboEditValue(strings, "mulvalue", this.getModel());
        }
        // The single value is compared whole, since singlevalselect holds one id and not a list.
        if (currentNodeId.equals(this.getModel().getValue("singlevalselect"))) {
            this.getModel().setValue("singlevalselect", (Object) null);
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

    /**
     * Narrows the order-by options to the chosen group fields plus any chosen values, then sets
     * the order value to the group fields. It acts only when the group string contains a comma, so
     * a value with no comma leaves orderfield untouched.
     */
    private void changedMetadataOrderCombo(String stringValue) {
        TreeView tree = this.getView().getControl("treeviewap");
        List<Map<String, Object>> selectNodes = tree.getTreeState().getSelectedNodes();
        if (stringValue.contains(",")) {
            List<String> selectGroupList = Arrays.stream(stringValue.split(",")).filter(t -> StringUtils.isNotBlank(t.trim())).collect(Collectors.toList());
            Map<String, String> treeNodeInfo = selectNodes.stream().collect(Collectors.toMap(selectNode -> (String) selectNode.get("id"), selectNode -> (String) selectNode.get("text"), (k1, k2) -> k1, LinkedHashMap::new));
            String mulValue = (String) this.getModel().getValue("mulvalue");
            Map<String, String> orderComboEdits = Maps.newHashMapWithExpectedSize(6);
            // Example: checked nodes org, dept, amt with groups ",org," and mulvalue ",amt," give
            // order options org and amt; with no mulvalue only org is offered.
            if (Objects.nonNull(mulValue)) {
                List<String> mulValueList = Arrays.stream(mulValue.split(",")).filter(t -> StringUtils.isNotBlank(t.trim())).collect(Collectors.toList());
                orderComboEdits = treeNodeInfo.entrySet().stream().filter(entry -> selectGroupList.contains(entry.getKey()) || mulValueList.contains(entry.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (k1, k2) -> k1, LinkedHashMap::new));
            } else {
                orderComboEdits = treeNodeInfo.entrySet().stream().filter(entry -> selectGroupList.contains(entry.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (k1, k2) -> k1, LinkedHashMap::new));
            }
            // The order value is cleared before the options are rebuilt, and then it is set to the
            // group list, so the chosen values are offered as options but not selected.
            this.getModel().setValue("orderfield", (Object) null);
            ComboEditUtil.buildComboEdit(orderComboEdits, "orderfield", this.getView());
            ComboEditUtil.buildComboEditValue(selectGroupList, "orderfield", this.getModel());
        }
    }


    /**
     * Fills the group, order and value combos from the kept columns and the DTO's pruned strings,
     * keyed by column number in column order.
     */
    private void setOtherMetadataCombo(List<DatasetPropertyVo> propertyVo, DatasetDto dataSetDto) {
        Map<String, String> selectCombos = propertyVo.stream().collect(Collectors.toMap(DatasetPropertyVo::getNumber, DatasetPropertyVo::getName, (k1, k2) -> k1, LinkedHashMap::new));

        String groupBy = dataSetDto.getGroupBy();
        // With no saved group-by, every column is offered for grouping, ordering and multi-value,
        // and the saved orderBy is written as it is.
        if(kd.bos.util.StringUtils.isEmpty(groupBy)){
            ComboEditUtil.buildComboEdit(selectCombos, "groupby", this.getView());
            ComboEditUtil.buildComboEdit(selectCombos, "orderfield", this.getView());
            ComboEditUtil.buildComboEdit(selectCombos, "mulvalue", this.getView());

            String orderBy = dataSetDto.getOrderBy();
            if (kd.bos.util.StringUtils.isNotEmpty(orderBy)) {
                this.getModel().setValue("orderfield", orderBy);
            }
        }else{
            // With a saved group-by, the group combo offers all columns and its value is set from
            // the saved string. Order options are then limited to the saved group columns, as in
            // changedMetadataOrderCombo.
            Map<String, String> groupByCombos = ComboEditUtil.buildComboEdit(selectCombos, "groupby", this.getView());
            this.setValueSynchronousCombos(groupBy, groupByCombos, "groupby");

            String orderBy = dataSetDto.getOrderBy();
            List<String> selectGroupList = Arrays.stream(groupBy.split(",")).filter(t -> StringUtils.isNotBlank(t.trim())).collect(Collectors.toList());
            Map<String, String> orderComboEdits = selectCombos.entrySet().stream().filter(entry -> selectGroupList.contains(entry.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (k1, k2) -> k1, LinkedHashMap::new));
            ComboEditUtil.buildComboEdit(orderComboEdits, "orderfield", this.getView());

            if (kd.bos.util.StringUtils.isNotEmpty(orderBy)) {
                this.setValueSynchronousCombos(orderBy, orderComboEdits, "orderfield");
            }
        }

        String datasetType = (String) this.getFormCustomParam("dataset_type");
        String value = dataSetDto.getValue();
        // A single-valued dataset offers only numeric columns for its one value. The options are
        // filled by walking a HashMap, so their order does not follow the column order.
        if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(datasetType)) {
            String metaNumType = this.getPageCache().get("metanumtype");

            // With no numeric set cached, singlevalselect gets neither options nor a value.
            if (StringUtils.isNotBlank(metaNumType)) {
                Set<String> metaNumSet = SerializationUtils.fromJsonString(metaNumType, Set.class);
                Map<String, String> valueCombos = Maps.newHashMapWithExpectedSize(metaNumSet.size());
                for (String s : metaNumSet) {
                    if (selectCombos.containsKey(s)) {
                        valueCombos.put(s,selectCombos.get(s));
                    }
                }
                ComboEditUtil.buildComboEdit(valueCombos, "singlevalselect", this.getView());
                this.getModel().setValue("singlevalselect", value);
            }
        } else {
            // Any type other than single-valued rebuilds mulvalue with numeric-only options in
            // setMultiValueAfterCreate, replacing the all-column mulvalue options set above, and
            // then restores the ascending or descending setting.
            this.setMultiValueAfterCreate(dataSetDto, selectCombos,propertyVo);
            String asc = dataSetDto.getAsc();
            this.setOrderValue(asc);
        }
    }

    private void setMultiValueAfterCreate(DatasetDto dataSetDto, Map<String, String> selectCombos,List<DatasetPropertyVo> propertyVo) {
        String value = dataSetDto.getValue();
        String metaNumType = this.getPageCache().get("metanumtype");
        // All columns are offered by default; a non-empty numeric set narrows the options to
        // numeric columns in column order.
        Map<String, String> valueCombos = selectCombos;
        if (Objects.nonNull(metaNumType)) {
            Set<String> metaNumSet = SerializationUtils.fromJsonString(metaNumType, Set.class);
            if (metaNumSet.size() > 0) {
                valueCombos =
                        propertyVo.stream().filter(property -> metaNumSet.contains(property.getNumber()))
                                .collect(Collectors.toMap(DatasetPropertyVo::getNumber, DatasetPropertyVo::getName,
                                        (k1, k2) -> k1, LinkedHashMap::new));
            }

        }

        ComboEditUtil.buildComboEdit(valueCombos, "mulvalue", this.getView());
        if(kd.bos.util.StringUtils.isNotEmpty(value)){
            final Map<String, String> finalValueCombos = valueCombos;
            this.setValueSynchronousCombos(value,finalValueCombos,"mulvalue");
        }else{
            // An empty saved value clears mulvalue, so no value from an earlier source stays
            // selected.
            this.getModel().setValue("mulvalue",null);
        }

        Integer top = dataSetDto.getTop();
        // A top of null or 0 or less leaves topfield unchanged.
        if(top!=null && top>0){
            this.getModel().setValue("topfield",top);
        }

    }

    /**
     * Sends the Vue control the kept columns as the single "input" entry of its dimension list, so
     * the cascader starts from the edited dataset's fields.
     */
    private void initEditMetadataCustomEvent(List<DatasetPropertyVo> propertyVo) {

        List<Map<String, Object>> dimList = Lists.newArrayListWithExpectedSize(11);
        Map<String, Object> input = Maps.newHashMapWithExpectedSize(6);
        input.put("input", propertyVo);
        dimList.add(input);
        String sourceFrom = TypeConversionUtil.getStringValue("sourcefrom", this.getModel());

        CustomControl custom = this.getView().getControl("customcontrolap");
        DataSetDisplayUtil.sendDataInitVue(dimList, AbstractDatasetDisplayPlugin.PropsDataType.CASCADER_DATA_INIT.toString(), custom, sourceFrom,
                (String) this.getFormCustomParam("dataset_type"), this.getAllNumType());
    }

}
