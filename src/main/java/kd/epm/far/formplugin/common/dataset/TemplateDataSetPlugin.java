/*
 * Drives the dataset editor form when a dataset reads its data from a report or consolidation
 * template. On edit, afterCreateNewDataEdit rebuilds the source, template and area selectors from
 * the saved dataset. It then fills the dimension tree, the custom control and the
 * group-by/order-by combos. Choosing a template rebuilds the area combo and clears the dimension
 * views. Choosing an area rebuilds them through areaPropertyChanged and buildAreaComboValue. The
 * page cache carries state between these steps under keys such as TEMPLATE_DIMS_CACHE, hideDim,
 * extendsMap and existextednmodelitem.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.far.business.bcm.BCMMsServiceHelper;
import kd.epm.far.business.bcm.dimension.RPTDimType;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DimInfo;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.util.ComboEditUtil;
import kd.epm.far.common.common.Tuple;
import kd.epm.far.common.common.enums.DatasetModelTypeEnum;
import kd.epm.far.common.common.enums.RangeEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.TypeConversionUtil;
import kd.epm.far.formplugin.common.util.DataSetDisplayUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * Form plugin that specialises the inherited dataset display for template sources, where
 * dimensions and their fixed (hidden) members come from the selected template area rather than
 * from free selection.
 */
public class TemplateDataSetPlugin extends DataSetDisplayPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        // The edit rebuild runs only when the form was opened in EDIT status and the current
        // sourcefrom is a template type; new datasets and model sources keep the inherited
        // behaviour.
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        String sourceFrom = (String) this.getModel().getValue("sourcefrom");
        if (DataSrcTypeEnum.isTemplate(sourceFrom) && OperationStatus.EDIT.equals(operationStatus)) {
            afterCreateNewDataEdit(e);
        }
    }

    /**
     * Empty overrides: with no super call, the inherited click, toolbar and tree-check handling
     * does not run on this form.
     */
    @Override
    public void click(EventObject evt) {
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
    }

    /**
     * Restores a saved template dataset into the form, in a fixed order. sourcefrom and
     * modelselect are set before buildAreaCombo, which reads them to look up extension models.
     * getDimFromTemplate caches the dimensions before rebuildExpression, whose variable check
     * reads that cache.
     */
    private void afterCreateNewDataEdit(EventObject e) {
        dataSetDtoAfterNew = this.buildDataSetDto(dataSetDtoAfterNew);
        // Stops if the dto cannot be built or its source is not a template, leaving the form as
        // created.
        if (dataSetDtoAfterNew == null || !DataSrcTypeEnum.isTemplate(dataSetDtoAfterNew.getDataSrcType())) {
            return;
        }
        buildTypeComboEdit(dataSetDtoAfterNew.getDataSrcType());
        // A consolidation template maps back to the merge model source and a report template to
        // the report model source; the model type is what the source selector holds, while the
        // template goes in its own field.
        String modelSourceType = DataSrcTypeEnum.MERGE_MODEL.getType();
        if (DataSrcTypeEnum.RPT_TEMPLATE.getType().equals(dataSetDtoAfterNew.getDataSrcType())) {
            modelSourceType = DataSrcTypeEnum.RPT_MODEL.getType();
        }
        sourceFromChanged(modelSourceType);
        this.getModel().setValue("sourcefrom", modelSourceType);
        this.getModel().setValue("modelselect", dataSetDtoAfterNew.getDataSrcId());
        getModel().setValue("typeselect", DatasetModelTypeEnum.TEMPLATE.getIndex());
        setExtendsModelSelectComboEdit();
        buildTemplateCombo();
        buildAreaCombo(dataSetDtoAfterNew.getTemplateId());
        // The extension model field is set only for a valid id, so a dataset without an extension
        // model leaves it empty.
        if (LongUtil.isvalidLong(dataSetDtoAfterNew.getExtendsModelId())) {
            getModel().setValue("extendmodelselect", dataSetDtoAfterNew.getExtendsModelId());
        }
        getModel().setValue("area", dataSetDtoAfterNew.getArea());
        getModel().setValue("template", dataSetDtoAfterNew.getTemplateId());
        //初始化模版维度
        List<DimInfo> dimInfoList = getDimInfo();
        List<DimInfo> selectDimInfoList = getDimFromTemplate(dimInfoList);
        //处理全局变量
        rebuildExpression(dataSetDtoAfterNew);
        //初始化树、自定义控件
        List<TreeNode> treeNodeList = initTreeNode(dimInfoList, "init");
        //处理临时的expression
        dataSetDtoAfterNew.setTempExpression(buildTemplateTemp(dimInfoList, dataSetDtoAfterNew.getTempExpression()));
        Map<String, List<Map<String, String>>> dimAndMember = DataSetDisplayUtil.getExpressionDimInfo(dataSetDtoAfterNew);
        String extendValue = dataSetDtoAfterNew.getValue();
        TreeView tree = this.getView().getControl("treeviewap");
        DataSetDisplayUtil.checkedTreeNode(treeNodeList, dimAndMember, Collections.emptyList(), extendValue, tree);
        //树初始化
        tree.setMulti(false);
        initCustomControl(selectDimInfoList, dataSetDtoAfterNew, dimAndMember);
        // With an extension model, its fields supply extra dimension and measure choices for
        // grouping and ordering; otherwise only template dimensions and the default measure are
        // offered.
        if (LongUtil.isvalidLong(dataSetDtoAfterNew.getExtendsModelId())) {
            List<Tuple<String, String, String>> extendTuple = fidmDimService.getExtendsFieldstTuple(dataSetDtoAfterNew.getDataSrcType(), dataSetDtoAfterNew.getDataSrcId(), dataSetDtoAfterNew.getExtendsModelId());
            initGroupAndOrder(dimInfoList, extendTuple, dataSetDtoAfterNew.getGroupBy(), dataSetDtoAfterNew.getOrderBy());
        } else {
            initGroupAndOrder(dimInfoList, Collections.emptyList(), dataSetDtoAfterNew.getGroupBy(), dataSetDtoAfterNew.getOrderBy());
        }
    }

    /**
     * Only datasets already saved (a dataset_id form parameter exists) have global variables. The
     * expression is first stripped of invalid variables, then resolved against the remaining
     * variable list. The result becomes tempExpression while varNums records the variables the dto
     * references.
     */
    private void rebuildExpression(DatasetDto dataSetDto) {
        Object datasetId = getFormCustomParam("dataset_id");
        if (Objects.isNull(datasetId)) {
            return;
        }
        long id = LongUtil.toLong(datasetId);
        String expression = dataSetDto.getExpression();
        DynamicObject dataSet = DatasetDataReader.getDataSet(id);
        List<Map<String, Object>> datasetVariableList =
                DatasetServiceHelper.getDatasetVariableList(id, dataSet.getLong("chapterid"));
        // checkVarValid also removes rejected variables from datasetVariableList, so
        // variableResolveOf on the next lines only sees the ones kept.
        expression = this.checkVarValid(expression, datasetVariableList);
        Set<String> varNums = DatasetServiceHelper.extractVariables(dataSetDto);
        String tempExpression = DatasetServiceHelper.variableResolveOf(expression, datasetVariableList);
        dataSetDto.setVarNums(varNums);
        dataSetDto.setTempExpression(tempExpression);
    }

    /**
     * 数据集 - 全局变量校验
     * 引用了模板隐藏维或拓展维的全局变量会被移除，并从表达式中去掉
     */
    private String checkVarValid(String expression, List<Map<String, Object>> datasetVariableList) {
        // Reads the dimensions cached by getDimFromTemplate, so the cache must already be filled
        // when this runs.
        List<DimInfo> dimInfoList = SerializationUtils.fromJsonStringToList(this.getPageCache().get("TEMPLATE_DIMS_CACHE"), DimInfo.class);
        Map<String, RPTDimType> templateDimTypes = Maps.newHashMapWithExpectedSize(dimInfoList.size());
        dimInfoList.forEach(dimInfo -> templateDimTypes.put(dimInfo.getShortNumber(), (dimInfo.getRptDimType())));
        Iterator<Map<String, Object>> iterator = datasetVariableList.iterator();
        List<Map<String, Object>> removedDatasetVar = Lists.newArrayListWithExpectedSize(10);
        while (iterator.hasNext()) {
            Map<String, Object> next = iterator.next();
            String number = String.valueOf(next.get("number"));
            String value = String.valueOf(next.get("defaultvalue"));
            // A variable's default value is a comma list of members like "Dim.Member"; the text
            // before the first dot is matched against template dimension short numbers. Dimensions
            // not in the template give a null type and are kept.
            String[] parts = value.split(",");
            for (String part : parts) {
                String dimShortNum = part.split("\\.")[0];
                RPTDimType dimType = templateDimTypes.get(dimShortNum);
                if (dimType == RPTDimType.HIDDEN
                        || dimType == RPTDimType.ROWCOL) {
                    this.getView().showTipNotification(String.format(ResManager
                            .loadKDString("变量 “%1$s” 中的维度 “%2$s” 在按表取数中为隐藏维或拓展维，不支持全局变量填充。",
                                    "DataSetDisplayPlugin_41", "epm-far-formplugin"), number, dimShortNum));
                    removedDatasetVar.add(next);
                    iterator.remove();
                    // One offending member is enough to drop the whole variable, so the loop stops
                    // checking its other parts.
                    break;
                }
            }
        }
        if (removedDatasetVar.isEmpty()) {
            return expression;
        }
        List<String> collect = removedDatasetVar.stream().map(var -> String.valueOf(var.get("number"))).collect(Collectors.toList());
        // Builds one alternation for all dropped variables. For example numbers A and B give
        // \$(A|B)\$, and each $A$ or $B$ token in the expression is replaced by an empty string.
        String regex = "\\$(" + String.join("|", collect) + ")\\$";
        Pattern VARIABLE_REGEX = Pattern.compile(regex);
        StringBuffer sb = new StringBuffer();
        Matcher matcher = VARIABLE_REGEX.matcher(expression);
        while (matcher.find()) {
            matcher.group();
            String replacement = "";
            matcher.appendReplacement(sb, replacement);
        }
        matcher.appendTail(sb);
        // Removing tokens leaves stray commas; a leading and a trailing comma are trimmed and runs
        // of commas collapsed. For example "$A$,Account.X,,$C$" with A dropped becomes
        // ",Account.X,,$C$", then "Account.X,$C$".
        if (sb.length() > 0) {
            if (sb.charAt(0) == ',') {
                sb.delete(0, 1);
            }
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) == ',') {
                sb.delete(sb.length() - 1, sb.length());
            }
        }
        return sb.toString().replaceAll(",{2,}", ",");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        Object value = this.getModel().getValue(propertyName);
        switch (propertyName) {
            // A new template invalidates the area and every dimension view built from the old one,
            // so the area is cleared and its combo rebuilt. The custom control and tree are
            // emptied and the extension-area flag is dropped. A non-positive or missing id leaves
            // everything as is.
            case "template":
                //模板选择后清空附表、树、坐标轴数据
                if (!LongUtil.isvalidLong(value)) {
                    return;
                }
                getModel().setValue("area", null);
                buildAreaCombo(LongUtil.toLong(value));
                CustomControl custom = this.getView().getControl("customcontrolap");
                DataSetDisplayUtil.sendToVue(PropsDataType.CASCADER_DATA_CLEAR.toString(), custom);
                TreeView tree = this.getView().getControl("treeviewap");
                tree.deleteAllNodes();
                this.getPageCache().remove("existextednmodelitem");
                break;
            // A blank area means nothing to rebuild; a chosen area shows the global variable
            // selector and rebuilds dimensions for that area.
            case "area":
                String stringValue = TypeConversionUtil.getStringValue("area", this.getModel());
                if (StringUtils.isBlank(stringValue)) {
                    return;
                }
                this.getView().setVisible(Boolean.TRUE, new String[]{"globalvarselect"});
                areaPropertyChanged(stringValue);
            default:
                break;
        }
    }

    /**
     * Gives every template dimension absent from the expression the member "$Cur". For example,
     * dimensions Entity, Account and Year with "Entity.E1,Account.A1" yield
     * "Entity.E1,Account.A1,Year.$Cur". Appended dimensions follow set iteration order. A blank
     * expression is returned unchanged.
     */
    private String buildTemplateTemp(List<DimInfo> dimInfoList, String expression) {
        if (StringUtils.isBlank(expression)) {
            return expression;
        }
        String[] split = expression.split(",");
        Set<String> collect = dimInfoList.stream().map(DimInfo::getShortNumber).collect(Collectors.toSet());
        final Set<String> existDims = Sets.newHashSetWithExpectedSize(split.length);
        for (String s : split) {
            existDims.add(s.split("\\.")[0]);
        }
        collect.removeAll(existDims);
        if (CollectionUtils.isEmpty(collect)) {
            return expression;
        }
        StringBuilder sb = new StringBuilder().append(expression).append(",");
        for (String s : collect) {
            sb.append(s).append(".").append("$Cur").append(",");
        }
        // Drops the trailing comma left by the append loop.
        return sb.substring(0, sb.length() - 1);
    }

    /**
     * Fills the area combo from the template's area data and caches the pieces later steps read
     * back. An empty or missing result leaves the combo's existing items untouched.
     */
    private void buildAreaCombo(Long templateId) {
        Map<String, Object> temp = BCMMsServiceHelper.getAreaByTemplateId(templateId);
        if (Objects.isNull(temp) || temp.isEmpty()) {
            return;
        }
        ComboEdit comboEdit = (ComboEdit) this.getControl("area");
        List<ComboItem> items = Lists.newArrayListWithExpectedSize(12);
        // hideDim is cached for every template, even when no multi-dimensional area is offered,
        // because getTemDimAndMember reads it for any area.
        this.getPageCache().put("hideDim", SerializationUtils.toJsonString(temp.get("hideDim")));
        // A multi-dimensional area becomes the fixed item value "hasDim", which
        // areaPropertyChanged tests for.
        if (Boolean.parseBoolean(temp.get("hasDim").toString())) {
            this.getPageCache().put("pageDim", SerializationUtils.toJsonString(temp.get("pageDim")));
            this.getPageCache().put("dimensionMap", SerializationUtils.toJsonString(temp.get("dimensionMap")));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("多维模型", "DataSetDisplayPlugin_23", "epm-far-formplugin")), "hasDim"));
        }
        if (Boolean.parseBoolean(temp.get("hasExtend").toString())) {
            String s1 = SerializationUtils.toJsonString(temp.get("extendsMap"));
            this.getPageCache().put("extendsMap", s1);
            Map<String, Set<String>> extendsMap = SerializationUtils.fromJsonString(s1, Map.class);
            // Extension areas are keyed by extension model number; names come from the extension
            // models of the currently selected source and model, so those fields must be set
            // before this runs.
            List<Tuple<String, String, String>> data = fidmDimService.getExtendsModel(TypeConversionUtil.getStringValue("sourcefrom", this.getModel()), LongUtil.toLong(TypeConversionUtil.getStringValue("modelselect", this.getModel())));
            Map<String, String> collect = data.stream().collect(Collectors.toMap(t -> t.p1, t -> t.p2));
            for (String s : extendsMap.keySet()) {
                String extendName = collect.get(s);
                String title = String.format(ResManager.loadKDString("拓展模型-%s", "DataSetDisplayPlugin_34", "epm-far-formplugin"), extendName);
                items.add(new ComboItem(new LocaleString(title), s));
            }
        }
        comboEdit.setComboItems(items);
    }

    private List<DimInfo> getDimFromTemplate(List<DimInfo> dimInfoList) {
        this.getPageCache().put("TEMPLATE_DIMS_CACHE", JSONObject.toJSONString(dimInfoList));
        return dimInfoList;
    }

    /**
     * Builds a fresh consolidation-template dto for the chosen area and hands it to
     * buildAreaComboValue. The multi-dimensional area uses the single measure FMONEY. An extension
     * area instead takes its extension model id by matching the area key against getExtendMap
     * values. Its measure columns are the comma-joined set cached under extendsMap for that key.
     */
    private void areaPropertyChanged(String stringValue) {
        CustomControl custom = this.getView().getControl("customcontrolap");
        DataSetDisplayUtil.sendToVue(PropsDataType.CASCADER_DATA_CLEAR.toString(), custom);
        DatasetDto dto = new DatasetDto();
        String tempExpression = this.getPageCache().get("tempExpression");
        dto.setTempExpression(StringUtils.isBlank(tempExpression) ? "" : tempExpression);
        dto.setDataSrcId(LongUtil.toLong(this.getModel().getValue("modelselect")));
        dto.setDataSrcType(DataSrcTypeEnum.CM_TEMPLATE.getType());
        if (StringUtils.equals(stringValue, "hasDim")) {
            dto.setValue("FMONEY");
        } else {
            // Flags that an extension area is in use; choosing a new template removes this flag
            // again.
            this.getPageCache().put("existextednmodelitem", "true");
            Map<String, String> map = getExtendMap(dto.getDataSrcType(), dto.getDataSrcId());
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (StringUtils.equals(entry.getValue(), stringValue)) {
                    dto.setExtendsModelId(LongUtil.toLong(entry.getKey()));
                    dto.setExtendsModelNumber(stringValue);
                    break;
                }
            }
            extSelects = fidmDimService.getExtendsFields(TypeConversionUtil.getStringValue("sourcefrom", this.getModel()), LongUtil.toLong(TypeConversionUtil.getStringValue("modelselect", this.getModel())), dto.getExtendsModelId(), "");
            Map<String, Set<String>> extendsMap = SerializationUtils.fromJsonString(this.getPageCache().get("extendsMap"), Map.class);
            dto.setValue(Joiner.on(",").join(extendsMap.get(stringValue)));
        }
        buildAreaComboValue(dto);
    }

    private void buildAreaComboValue(DatasetDto dataSetDto) {
        // Keeps the extension model field in step with the area: set for an extension area,
        // cleared for the multi-dimensional one.
        if (LongUtil.isvalidLong(dataSetDto.getExtendsModelId())) {
            this.getModel().setValue("extendmodelselect", dataSetDto.getExtendsModelId());
        } else {
            this.getModel().setValue("extendmodelselect", null);
        }
        List<DimInfo> dimInfoList = getDimInfo();
        List<TreeNode> treeNodeList = initTreeNode(dimInfoList, "init");

        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dataSetDto.getDataSrcId(), DisModelTypeEnum.CM.getType());
        //校正下维度
        DataSetDisplayUtil.initDimAndMember(modelStrategyEx, dimInfoList, DisModelTypeEnum.CM.getType());
        List<DimInfo> selectDimInfoList = getDimFromTemplate(dimInfoList);
        Map<String, List<Map<String, String>>> dimAndMember = getTemDimAndMember(dimInfoList);
        String extendValue = getExtendColumn(dataSetDto);
        TreeView tree = this.getView().getControl("treeviewap");
        DataSetDisplayUtil.checkedTreeNode(treeNodeList, dimAndMember, Collections.emptyList(), extendValue, tree);
        initCustomControl(selectDimInfoList, dataSetDto, dimAndMember);

        if (LongUtil.isvalidLong(dataSetDto.getExtendsModelId())) {
            List<Tuple<String, String, String>> extendTuple = fidmDimService.getExtendsFieldstTuple(dataSetDto.getDataSrcType(), dataSetDto.getDataSrcId(), dataSetDto.getExtendsModelId());
            // Group and order start empty because this path builds a new area selection rather
            // than restoring a saved one.
            initGroupAndOrder(dimInfoList, extendTuple, "", "");
        } else {
            initGroupAndOrder(dimInfoList, Collections.emptyList(), "", "");
        }
    }

    /**
     * Builds the group-by and order-by combos. Template dimensions come first. Extension fields
     * whose third element is "number" are measures; all other fields are extra dimensions. Without
     * extension fields, FMONEY is the only measure. The measure keys are cached as metanumtype.
     */
    private void initGroupAndOrder(List<DimInfo> dimInfoList, List<Tuple<String, String, String>> extendTuple, String groupBy, String orderBy) {
        List<Map<String, String>> list = Lists.newArrayListWithExpectedSize(16);
        for (DimInfo dimInfo : dimInfoList) {
            Map<String, String> map = Maps.newHashMapWithExpectedSize(16);
            map.put("number", dimInfo.getShortNumber());
            map.put("name", dimInfo.getName());
            list.add(map);
        }
        Map<String, String> meatNumMap = Maps.newHashMapWithExpectedSize(16);
        if (CollectionUtils.isEmpty(extendTuple)) {
            meatNumMap.put("FMONEY", ResManager.loadKDString("度量值", "DatasetMultiLineShowPlugin_0", "epm-far-formplugin"));
        } else {
            for (Tuple<String, String, String> tuple : extendTuple) {
                if ("number".equals(tuple.p3)) {
                    //度量
                    meatNumMap.put(tuple.p1, tuple.p2);
                } else {
                    //维度
                    Map<String, String> map = Maps.newHashMapWithExpectedSize(16);
                    map.put("number", tuple.p1);
                    map.put("name", tuple.p2);
                    list.add(map);
                }
            }
        }
        this.getPageCache().put("metanumtype", SerializationUtils.toJsonString(meatNumMap.keySet()));
        // Group-by offers every dimension, built before the list is filtered for ordering below.
        ComboEditUtil.buildComboEdit(list, "groupby", this.getView());
        if (StringUtils.isNotBlank(orderBy)) {
            this.getModel().setValue("orderfield", orderBy);
        }
        // With a saved grouping, order-by options shrink to the grouped dimensions plus all
        // measures. For example, groupBy "Entity,Year" leaves Entity, Year and FMONEY.
        if (StringUtils.isNotBlank(groupBy)) {
            this.getModel().setValue("groupby", groupBy);
            String[] split = groupBy.split(",");
            Set<String> groupSet = Sets.newHashSet(split);
            list = list.stream().filter(t -> groupSet.contains(t.get("number"))).collect(Collectors.toList());
        }
        for (Map.Entry<String, String> entry : meatNumMap.entrySet()) {
            Map<String, String> map = Maps.newHashMapWithExpectedSize(16);
            map.put("number", entry.getKey());
            map.put("name", entry.getValue());
            list.add(map);
        }
        ComboEditUtil.buildComboEdit(list, "orderfield", this.getView());
    }

    /**
     * Maps each dimension short number to its member list. Ordinary dimensions get an empty list
     * so the user picks freely. Each hidden template dimension gets exactly one member fixed to
     * itself, taken from the cached hideDim list.
     */
    private Map<String, List<Map<String, String>>> getTemDimAndMember(List<DimInfo> dimInfoList) {
        Map<String, List<Map<String, String>>> dimAndMember = Maps.newHashMapWithExpectedSize(8);
        dimInfoList.forEach(dim -> {
            String shorNumber = dim.getShortNumber();
            dimAndMember.put(shorNumber, Collections.emptyList());
        });
        String hiddenDimStr = this.getPageCache().get("hideDim");
        if (StringUtils.isBlank(hiddenDimStr)) {
            return dimAndMember;
        }
        // Hidden entries name dimensions by full number, so it is mapped to short number; if two
        // dimensions share a number the first wins.
        Map<String, String> numberToShortNumber = dimInfoList.stream().collect(Collectors.toMap(DimInfo::getNumber, DimInfo::getShortNumber, (a, b) -> a));
        List<Map<String, Object>> hidden = SerializationUtils.fromJsonString(hiddenDimStr, List.class);
        //每个隐藏维只会有一个成员
        for (Map<String, Object> hiddenDimMap : hidden) {
            List<Map<String, String>> memberList = Lists.newArrayListWithExpectedSize(1);
            Map<String, String> member = Maps.newHashMapWithExpectedSize(8);
            String shortNumber = numberToShortNumber.get((String) hiddenDimMap.get("dimNumber"));
            member.put("shortNumber", shortNumber);
            member.put("number", (String) hiddenDimMap.get("number"));
            member.put("dseq", "1");
            member.put("rangename", (RangeEnum.VALUE_10).getName());
            member.put("dimnumber", (String) hiddenDimMap.get("dimNumber"));
            member.put("name", (String) hiddenDimMap.get("name"));
            //引用类型
            member.put("range", "self");
            String memberId = String.valueOf(hiddenDimMap.get("id"));
            member.put("id", memberId);
            member.put("label", (hiddenDimMap.get("number") + " " + hiddenDimMap.get("name")));
            member.put("dimension", (String) hiddenDimMap.get("dimension"));
            memberList.add(member);
            dimAndMember.put(shortNumber, memberList);
        }
        return dimAndMember;
    }

}
