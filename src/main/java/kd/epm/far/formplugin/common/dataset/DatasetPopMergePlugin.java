/*
 * Backs the popup that defines a dataset over a consolidation or report model, in one of three
 * types: default, extend model, or whole-table template. afterCreateNewData rebuilds the model
 * combo, type, template, area and entry grid rows from a saved DatasetDto, and propertyChanged
 * cascades later user choices by clearing dependent fields and rebuilding the field tree and rows.
 * On save, buildDatasetDto walks the entry grid rows. It writes an expression such as
 * "D1.{a;b},D2.$Cur" plus a JSON DatasetDataVo holding columns, hidden-column keys and
 * source-entity members. Events share state through the page cache: template selection stores
 * pageDim, hideDim and extendsList, area selection stores ignoreColumn, and buildDatasetDto reads
 * these together with treeMap.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.bcm.BCMMsServiceHelper;
import kd.epm.far.business.bcm.f7.BCMF7Helper;
import kd.epm.far.business.common.dataset.dto.ColumnTypeEnum;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.dataset.dto.DatasetTemplateVo;
import kd.epm.far.business.common.dataset.dto.SourceEntityVo;
import kd.epm.far.business.common.dataset.util.DatasetDimService;
import kd.epm.far.business.common.dataset.util.DatasetSpecialVarHelper;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.strategy.ModelStrategy;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.common.common.Pair;
import kd.epm.far.common.common.Tuple;
import kd.epm.far.common.common.enums.DataTypeEnum;
import kd.epm.far.common.common.enums.DatasetModelTypeEnum;
import kd.epm.far.common.common.enums.DimTypesEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.TypeConversionUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 合并表数据集 弹窗
 */
public class DatasetPopMergePlugin extends AbsDatasetPopEditPlugin {

    // 合并表数据集维度操作工具类
    public DatasetDimService fidmDimService = new DatasetDimService();

    /**
     * Dimension types that afterAreaSelect always adds first, in this order, as root fixed-column
     * rows when a template area is chosen; they also seed the set that keeps page and hidden
     * dimensions from being added twice.
     */
    private List<DimTypesEnum> defaultEnum = Lists.newArrayList(DimTypesEnum.ENTITY,
                DimTypesEnum.YEAR, DimTypesEnum.PERIOD, DimTypesEnum.SCENARIO, DimTypesEnum.CURRENCY);

    @Override
    protected void openMutiF7(List<Map<String, String>> memberNumbers, DimensionInfo dim, Integer index) {
        // Turns each row map into a DimMemberInfo carrying only its "number", so the multi-select
        // F7 opens with those members preselected. The action id "mutiF7_" plus the row index lets
        // the close callback tell which grid row the selection belongs to.
        List<DimMemberInfo> selectedMembers = new ArrayList<>(memberNumbers.size());
        for (Map<String, String> memberItem : memberNumbers) {
            DimMemberInfo member = new DimMemberInfo();
            member.setNumber(memberItem.get("number"));
            selectedMembers.add(member);
        }
        BCMF7Helper.createBasedataEditMultiMember(getView(), LongUtil.toLong(getModel().getValue("modelselect")), dim,
            "mutiF7_" + index, getPluginName(), selectedMembers, true, true);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // commonAfterCreate runs before the plugin check, so the shared dto is built even when
        // another plugin owns the form.
        super.afterCreateNewData(e);
        DatasetDto dto = commonAfterCreate();
        if (!isCurPlugin()) {
            return;
        }
        // Nothing more is rebuilt when the saved source model is not among the models the strategy
        // reports as usable. Then the popup keeps only what commonAfterCreate set, with no model
        // combo or rows.
        DisModelTypeEnum modelType = DisModelTypeEnum.getModelType(dto.getDataSrcType(), dto.getDataSrcId());
        List<DynamicObject> useModels = ModelStrategy.getStrategy(modelType).getUseModels();
        if (CollectionUtils.isEmpty(useModels) || useModels.stream().noneMatch(t -> dto.getDataSrcId().equals(t.getLong("id")))) {
            return;
        }

        // 构造体系下拉
        buildModelComboEdit(useModels);

        // 展示已选体系
        getModel().setValue("modelselect", dto.getDataSrcId());

        // 填充单据类型下拉
        initTypeComboEdit(dto.getDataSrcType());
        // Must run before the template, extend and area steps, because afterTypeSelect clears all
        // entry rows first. Running it later would wipe the rows those steps add.
        buildByType(dto);
        //填充模板数据集各项信息
        afterTemplateSelect(dto.getTemplateId());
        afterExtendSelect(dto.getExtendsModelId());
        // A saved area means a whole-table template. Its rows are regenerated from the area with
        // the saved expression and hidden columns. Otherwise rows are rebuilt from the saved
        // expression and column list.
        getModel().setValue("areaselect", dto.getArea());
        if (StringUtils.isNotBlank(dto.getArea())) {
            // Starts as an empty set because afterAreaSelect calls contains on it without a null
            // check when the dto carries no data.
            Set<String> hideColumns = Sets.newHashSetWithExpectedSize(16);
            if (StringUtils.isNotBlank(dto.getData())) {
                DatasetDataVo datasetDataVo = JSON.parseObject(dto.getData(), new TypeReference<DatasetDataVo>() {
                });
                hideColumns = datasetDataVo.getHideColumns();
            }
            afterAreaSelect(dto.getArea(), dto.getExpression(), hideColumns);
        } else {
            buildEntity(dto);
        }
        // The group-by checkbox is ticked exactly when a non-blank groupBy was saved.
        getModel().setValue("groupbyfield", StringUtils.isNotBlank(dto.getGroupBy()));
        setVisibleBySourceFrom();
    }

    private void buildByType(DatasetDto dto) {
        // A valid template id wins over an extend id. A dto holding both is treated as TEMPLATE;
        // one holding neither stays DEFAULT.
        DatasetModelTypeEnum type = DatasetModelTypeEnum.DEFAULT;
        if (LongUtil.isvalidLong(dto.getTemplateId())) {
            type = DatasetModelTypeEnum.TEMPLATE;
        }
        else if (LongUtil.isvalidLong(dto.getExtendsModelId())) {
            type = DatasetModelTypeEnum.EXTEND;
        }
        getModel().setValue("typeselect", type.getIndex());
        afterTypeSelect(type, dto.getDataSrcId());
        // Set after afterTypeSelect because that call fills the template and extend combos, which
        // these values must match.
        getModel().setValue("templateselect", dto.getTemplateId());
        getModel().setValue("extendselect", dto.getExtendsModelId());
    }

    @Override
    protected void setVisibleBySourceFrom() {
        IDataModel model = getModel();
        // The model and type selectors are always shown. A single-valued dataset adds the single
        // panel, and shows the return-value combo only once an extend model is picked; any other
        // dataset shows the multi panel.
        Set<String> showSet = Sets.newHashSet("modelselect", "typeselect");
        if (isSingle(getDto())) {
            showSet.add("singleflex");
            if (LongUtil.isvalidLong(model.getValue("extendselect"))) {
                showSet.add("returnvalue");
            }
        } else {
            showSet.add("mutiflex");
        }
        Object value = model.getValue("typeselect");
        // With no type selected the method returns before applying the set, so the visibility
        // already on the form stays as it was.
        if (Objects.isNull(value)) {
            return;
        }
        if (DatasetModelTypeEnum.DEFAULT.getIndex().equals(value.toString())) {
            showSet.add("treeviewap");
            showSet.add("groupbyfield");
        }
        if (DatasetModelTypeEnum.EXTEND.getIndex().equals(value.toString())) {
            showSet.add("treeviewap");
            showSet.add("extendselect");
            showSet.add("groupbyfield");
        }
        if (DatasetModelTypeEnum.TEMPLATE.getIndex().equals(value.toString())) {
            showSet.add("treeviewap");
            showSet.add("templateselect");
            showSet.add("areaselect");
        }
        // Hands the collected keys to the parent's overload, which applies them to the form.
        setVisibleBySourceFrom(showSet);
    }

    /**
     * 渲染表格内容
     *
     * @param dto
     */
    protected void buildEntity(DatasetDto dto) {
        // Starts from an empty vo so hideColumns and columns are still readable when the dto has
        // no saved data.
        DatasetDataVo datasetDataVo = new DatasetDataVo();
        if (StringUtils.isNotBlank(dto.getData())) {
            datasetDataVo = JSON.parseObject(dto.getData(), new TypeReference<DatasetDataVo>() {
            });
        }
        Set<String> hideColumns = datasetDataVo.getHideColumns();
        //获取维度的短名称,名称
        List<DimensionInfo> dimList = getDimList(dto.getDataSrcId());
        // Collectors.toMap throws IllegalStateException on duplicate keys, so both maps rely on
        // dimension short numbers and numbers being unique within the model.
        Map<String, DimensionInfo> shortMap = dimList.stream().collect(Collectors.toMap(DimensionInfo::getShortNumber, Function.identity()));
        Map<String, String> numberMap = dimList.stream().collect(Collectors.toMap(DimensionInfo::getNumber, DimensionInfo::getName));
        //构造数据源表达式的固定列及组织
        if (StringUtils.isNotBlank(dto.getExpression())) {
            // Splits the expression that fixedHandler writes. For "D1.{a;b},D2.$Cur" the segment
            // "D1.{a;b}" gives dim "D1" and members "a,b", restoring the comma list shown in the
            // condition field.
            String[] split = dto.getExpression().split(",");
            for (String dimAndNumber : split) {
                // Only the first dot separates the dimension short number from its members, so
                // dots inside member numbers survive. Each segment is expected to contain a dot.
                int i = dimAndNumber.indexOf('.');
                String dim = dimAndNumber.substring(0, i);
                String members = dimAndNumber.substring(i + 1);
                members = members.replace(";", ",");
                members = members.replace("{", "");
                members = members.replace("}", "");
                DimensionInfo info = shortMap.get(dim);
                boolean showColumns = CollectionUtils.isEmpty(hideColumns) || !hideColumns.contains(info.getNumber());
                // A value listed in DatasetSpecialVarHelper.params, such as a current-period
                // variable, goes in as the row's param argument with no condition. Ordinary member
                // lists go in as the condition text.
                if (DatasetSpecialVarHelper.params.contains(members)) {
                    addEntity(info.getNumber(), info.getName(), "root", null, ColumnTypeEnum.FIXED_COLUMN.getCode() + "", null, showColumns, members);
                } else {
                    addEntity(info.getNumber(), info.getName(), "root", null, ColumnTypeEnum.FIXED_COLUMN.getCode() + "", members, showColumns, null);
                }
            }

        }
        SourceEntityVo sourceEntityVo = datasetDataVo.getSourceEntityVo();
        if (sourceEntityVo != null) {
            // The inherited orgs list is replaced with the saved members because buildDatasetDto
            // later stores this same list as the source entity's members.
            orgs.clear();
            orgs.addAll(sourceEntityVo.getMembers()==null?new ArrayList<>():sourceEntityVo.getMembers());
            DimensionInfo info = SEUtils.getSEDimensionInfo();
            boolean showColumns = CollectionUtils.isEmpty(hideColumns) || !hideColumns.contains(info.getNumber());
            // With no saved members the source-entity row is added with an empty condition.
            // Otherwise SEUtils.getSEMsByPop renders the members as display text for the condition
            // cell.
            if (sourceEntityVo.getMembers() == null || sourceEntityVo.getMembers().isEmpty()) {
                addEntity(info.getNumber(), info.getName(), "root", null, ColumnTypeEnum.FIXED_COLUMN.getCode() + "", null, showColumns, null);
            } else {
                List<DimMemberInfo> members = sourceEntityVo.getMembers();
                String seMsByPop = SEUtils.getSEMsByPop(members);
                addEntity(info.getNumber(), info.getName(), "root", null, ColumnTypeEnum.FIXED_COLUMN.getCode() + "", seMsByPop, showColumns, null);
            }
        }
        //构造数据源属性、度量的字段
        List<DatasetPropertyVo> columns = datasetDataVo.getColumns();
        if (CollectionUtils.isEmpty(columns)) {
            return;
        }
        for (DatasetPropertyVo column : columns) {
            // Columns without a source hang under "root". The hidden-column key built next must
            // match the one buildDatasetProperty or measureHandler wrote when saving.
            String parent = column.getSource() == null ? "root" : column.getSource();
            // Attribute column "p1" under "D1" gives "D1-Property-p1", and fixed column "f1" under
            // "D1" gives "D1-f1". Any other type, such as a measure, is keyed by its bare number.
            String hideKey = Objects.equals(column.getType(), ColumnTypeEnum.ATTRIBUTE_COLUMN.getCode()) ? parent + "-Property-" + column.getNumber()
                    : Objects.equals(column.getType(), ColumnTypeEnum.FIXED_COLUMN.getCode()) ? parent + "-" + column.getNumber() : column.getNumber();
            boolean showColumns = CollectionUtils.isEmpty(hideColumns) || !hideColumns.contains(hideKey);
            String condition = buildCondition(column.getFilters());
            // The parent's display name is the source dimension's name. "SourceEntity" gets its
            // own localized label, and other sources such as "extend" get an empty name.
            String name = numberMap.getOrDefault(column.getSource(), "");
            if ("SourceEntity".equals(column.getSource())) {
                name = ResManager.loadKDString("来源组织", "SourceEntity", "epm-far-business");
            }
            if (Objects.equals(column.getType(), ColumnTypeEnum.ATTRIBUTE_COLUMN.getCode())) {
                // Attribute rows use a generated tree-node id rather than the raw number.
                // buildDatasetProperty later takes the part before the first "@" to recover the
                // number.
                String number = generateCustomTreeNodeId(column.getNumber(), column.getSource(), column.getType());
                addEntity(number, column.getName(), column.getSource(), name, column.getType().toString(), condition, showColumns, null);
            } else {
                addEntity(column.getNumber(), column.getName(), column.getSource(), name, column.getType().toString(), condition, showColumns, null);
            }
        }
    }

    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        if (!isCurPlugin()) {
            return;
        }
        // Rebuilding after a delete drops the removed measure from the return-value combo, and
        // clears the chosen value if its row is gone.
        buildReturnValueCombo();
    }

    /**
     * 整表取数时，仅组织维度支持多选变量
     *
     * @param number
     * @return
     */
    @Override
    protected boolean templateCanUseCursDim(String number) {
        // Outside template mode every dimension may use the multi-select variable. In template
        // mode only the entity dimension may.
        if (!isTemplate()) {
            return true;
        }
        if (!Objects.equals(DimTypesEnum.ENTITY.getNumber(), number)) {
            return false;
        }
        return true;
    }

    /**
     * 判断当前行是否为根节点下的维度固定列
     *
     * @param type
     * @param parent
     * @return
     */
    @Override
    protected boolean isDim(Object type, String parent) {
        // The type is parsed with Integer.valueOf, so it must be a numeric string or an Integer.
        // Only fixed columns directly under "root" count as dimensions; fixed columns under a
        // dimension node do not.
        if (!Objects.equals(ColumnTypeEnum.FIXED_COLUMN.getCode(), Integer.valueOf(type.toString()))) {
            return false;
        }
        return "root".equals(parent);
    }

    /**
     * 填充dto信息
     */
    @Override
    protected void buildDatasetDto(DatasetDto dto) {
        IDataModel model = getModel();
        Object modelId = model.getValue("modelselect");
        // Refuses to save without a valid model id, before any rows are read.
        if (!LongUtil.isvalidLong(modelId)) {
            throw new KDBizException(ResManager.loadKDString("请选择体系。", "AbstractBaseListPlugin_3", "epm-far-formplugin"));
        }
        dto.setDataSrcId(LongUtil.toLong(modelId));
        EntryGrid grid = this.getControl("entryentity");
        StringBuilder sb = new StringBuilder();
        StringBuilder groupSb = new StringBuilder();
        StringBuilder moneySb = new StringBuilder();
        List<DimensionInfo> dimList = getDimList(dto.getDataSrcId());
        Map<String, String> dimMap = dimList.stream().collect(Collectors.toMap(DimensionInfo::getNumber, DimensionInfo::getShortNumber));
        DatasetDataVo datasetDataVo = new DatasetDataVo();
        // Read once so every row's grouping decision uses the same flag.
        boolean needGroup = (boolean) this.getModel().getValue("groupbyfield");
        datasetDataVo.setHideColumns(Sets.newHashSetWithExpectedSize(16));
        //反序列化map
        Map<String, Map<String, String>> treeMap = JSON.parseObject(this.getPageCache().get("treeMap"), new TypeReference<Map<String, Map<String, String>>>() {
        });
        String s = this.getPageCache().get("ignoreColumn");
        Set<String> ignoreSet = Sets.newHashSetWithExpectedSize(16);
        if (StringUtils.isNotEmpty(s)) {
            // Rows named in ignoreColumn are the extra dimension and measure rows that
            // afterAreaSelect added for templates. They only record their hidden state and never
            // reach the expression, group-by or column list.
            ignoreSet = SerializationUtils.fromJsonString(s, Set.class);
        }
        boolean isTemplate = isTemplate();
        SourceEntityVo sourceEntityVo = null;
        //遍历分录行构造
        for (DynamicObject entity : grid.getEntryData().getDataEntitys()) {
            String number = entity.getString("numberfield");
            //构造数据源排除的维度字段
            if (ignoreSet.contains(number)) {
                if (!entity.getBoolean("showfield")) {
                    datasetDataVo.getHideColumns().add(entity.getString("numberfield"));
                }
                continue;
            }
            String shortNumber = dimMap.get(number);
            // The source-entity row never adds to the expression. It only adds "SE" to the
            // group-by, and keeps its members only when its condition cell is non-empty.
            if ("SourceEntity".equals(number)) {
                sourceEntityVo = new SourceEntityVo();
                Object o = entity.get("conditionfield");
                if (o != null && StringUtils.isNotEmpty(o.toString())) {
                    sourceEntityVo.setMembers(this.orgs);
                }
                if (needGroup) {
                    groupSb.append("SE").append(",");
                }
                datasetDataVo.setSourceEntityVo(sourceEntityVo);
            } else {
                //构造固定列
                fixedHandler(sb, groupSb, shortNumber, needGroup, entity, datasetDataVo, treeMap, isTemplate);
            }
            //构造自定义属性的表达式
            attributeHandler(entity, datasetDataVo, treeMap);
            //构造度量的表达式
            measureHandler(entity, datasetDataVo, moneySb);
        }
        // 填充表达式
        dto.setExpression(null);
        // Both expressions are reset first so a failed or empty build cannot leave values from an
        // earlier save.
        dto.setTempExpression(null);
        if (sb.length() > 0) {
            // Drops the trailing comma every fixedHandler segment leaves. "D1.{a;b},D2.$Cur,"
            // becomes "D1.{a;b},D2.$Cur".
            dto.setExpression(sb.substring(0, sb.length() - 1));
            dto.setTempExpression(dto.getExpression());
            ModelInfo fidmmodel = new ModelStrategyEx(dto.getDiscmodelId()).getModel().getModelInfo();
            DisModelTypeEnum modelType = DisModelTypeEnum.getModelType(dto.getDataSrcType(), dto.getDataSrcId());
            // Compares the dataset's owning model type with the source model's type. Dimension
            // variables such as $Cur are only allowed when both are the same application.
            boolean isCurrentApp = Objects.equals(fidmmodel.getModelType(), modelType.getType());
            if (!isCurrentApp && DatasetSpecialVarHelper.isContainCurVar(dto.getExpression())) {
                throw new KDBizException(ResManager.loadKDString("非当前体系相同数据来源应用，不支持维度变量。",
                    "DatasetSingleEditPlugin_56", "epm-far-formplugin"));
            }
        } else {
            // Reached when no root fixed-column row reached the expression, for example when only
            // the source-entity row, attributes or ignored template rows are present.
            throw new KDBizException(ResManager.loadKDString("请构建正确表达式。",
                "DataSetDisplayPlugin_15", "epm-far-formplugin"));
        }
        //根据类型设置单个值与集合
        builDatasetDtoByType(dto, groupSb, moneySb, datasetDataVo);
        // Serialized last because the template branch of builDatasetDtoByType adds the template vo
        // to datasetDataVo.
        dto.setData(JSON.toJSONString(datasetDataVo));
    }

    private void builDatasetDtoByType(DatasetDto dto, StringBuilder groupSb, StringBuilder moneySb, DatasetDataVo datasetDataVo) {
        IDataModel model = getModel();
        // The stored type is compared as its string index against each DatasetModelTypeEnum index;
        // exactly one branch runs.
        Object type = getModel().getValue("typeselect");
        //默认类型
        if (DatasetModelTypeEnum.DEFAULT.getIndex().equals(type.toString())) {
            // The default type clears any extend model left from an earlier choice and always
            // returns the fixed value "FMONEY".
            dto.setExtendsModelId(null);
            dto.setExtendsModelNumber(null);
            dto.setValue("FMONEY");
            //处理分组
            if (groupSb.length() > 0) {
                // Drops the trailing comma from the group list, so "D1,SE," becomes "D1,SE"; an
                // empty list clears groupBy.
                dto.setGroupBy(groupSb.substring(0, groupSb.length() - 1));
            } else {
                dto.setGroupBy(null);
            }
            return;
        }
        if (DatasetModelTypeEnum.EXTEND.getIndex().equals(type.toString())) {
            //拓展模型
            dto.setExtendsModelId(LongUtil.toLong(model.getValue("extendselect")));
            // Each tuple's third element holds the extend model id as text and the first its
            // number. When several match, the last one's number is kept; when none match, the
            // number is left as it was.
            List<Tuple<String, String, String>> extendsModel = fidmDimService.getExtendsModel(DataSrcTypeEnum.MERGE_MODEL.getType(), dto.getDataSrcId());
            for (Tuple<String, String, String> temp : extendsModel) {
                if (StringUtils.equals(temp.p3, dto.getExtendsModelId().toString())) {
                    dto.setExtendsModelNumber(temp.p1);
                }
            }
            //处理度量
            if (Objects.equals(dto.getType(), DataSetTypeEnum.SINGLE_VALUED.getType())) {
                //单值取所选返回值
                Object value = model.getValue("returnvalue");
                if (Objects.isNull(value)) {
                    throw new KDBizException(
                            ResManager.loadKDString("请选择返回值。", "DataSetDisplayPlugin_37", "epm-far-formplugin"));
                }
                dto.setValue(value.toString());
            } else {
                // A multi-valued dataset returns every measure row that measureHandler collected.
                // "m1,m2," becomes "m1,m2", and having none is an error.
                if (StringUtils.isBlank(moneySb)) {
                    throw new KDBizException(
                            ResManager.loadKDString("请选择返回值。", "DataSetDisplayPlugin_37", "epm-far-formplugin"));
                }
                dto.setValue(moneySb.substring(0, moneySb.length() - 1));
            }
            //处理分组
            if (groupSb.length() > 0) {
                dto.setGroupBy(groupSb.substring(0, groupSb.length() - 1));
            } else {
                dto.setGroupBy(null);
            }
            return;
        }
        if (DatasetModelTypeEnum.TEMPLATE.getIndex().equals(type.toString())) {
            //模板
            DatasetTemplateVo templateVo = new DatasetTemplateVo();
            templateVo.setTemplateId(LongUtil.toLong(model.getValue("templateselect")));
            String area = (String) model.getValue("areaselect");
            templateVo.setArea(area);
            datasetDataVo.setTemplate(templateVo);
            //设置数据集类型
            if (DataSrcTypeEnum.RPT_MODEL.getType().equals(getModel().getValue("sourcefrom"))) {
                dto.setDataSrcType(DataSrcTypeEnum.RPT_TEMPLATE.getType());
            } else {
                dto.setDataSrcType(DataSrcTypeEnum.CM_TEMPLATE.getType());
            }
            //设置默认参数
            dto.setGroupBy(null);
            // The multidimensional area returns "FMONEY". An extend-model area returns that
            // model's member list from the cached extendsList, matched by area number.
            if ("hasDim".equals(area)) {
                dto.setValue("FMONEY");
            } else {
                String extendListStr = this.getPageCache().get("extendsList");
                List<Map<String, Object>> extendList = SerializationUtils.fromJsonString(extendListStr, List.class);
                Optional<Map<String, Object>> any = extendList.stream().filter(t -> area.equals(t.get("number").toString())).findAny();
                if (!any.isPresent()) {
                    // When the cached list holds no entry for the area, the extend id, number and
                    // value are left unset.
                    return;
                }
                Map<String, Object> extendMap = any.get();
                dto.setExtendsModelId(LongUtil.toLong(extendMap.get("id")));
                dto.setExtendsModelNumber(extendMap.get("number").toString());
                // The members come from the JSON cache as a list of strings and are joined with
                // commas, for example "m1,m2".
                dto.setValue(String.join(",", (List<String>) extendMap.get("members")));
            }
        }
    }

    private void measureHandler(DynamicObject entity, DatasetDataVo datasetDataVo, StringBuilder moneySb) {
        if (!Objects.equals(ColumnTypeEnum.MEASURE.getCode(), entity.getInt("typefield"))) {
            return;
        }
        // The comma-terminated list feeds the multi-valued return value; builDatasetDtoByType
        // trims the last comma.
        moneySb.append(entity.getString("numberfield")).append(",");
        if (!entity.getBoolean("showfield")) {
            datasetDataVo.getHideColumns().add(entity.getString("numberfield"));
        }
        DatasetPropertyVo vo = new DatasetPropertyVo();
        vo.setNumber(entity.getString("numberfield"));
        vo.setName(entity.getString("namefield"));
        vo.setType(ColumnTypeEnum.MEASURE.getCode());
        // Measures are always recorded as coming from "extend", whatever the row's parent field
        // says.
        vo.setSource("extend");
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

    /**
     * 构建自定义属性字段
     *
     * @param entity
     * @param datasetDataVo
     * @param treeMap
     */
    private void attributeHandler(DynamicObject entity, DatasetDataVo datasetDataVo, Map<String, Map<String, String>> treeMap) {
        if (!Objects.equals(ColumnTypeEnum.ATTRIBUTE_COLUMN.getCode(), entity.getInt("typefield"))) {
            return;
        }
        // Attribute rows share their column building with fixed columns under a dimension node.
        buildDatasetProperty(entity, datasetDataVo, ColumnTypeEnum.ATTRIBUTE_COLUMN.getCode(), treeMap);
    }

    private void buildDatasetProperty(DynamicObject entity, DatasetDataVo datasetDataVo, int type, Map<String, Map<String, String>> treeMap) {
        String number = entity.getString("numberfield");
        if (ColumnTypeEnum.ATTRIBUTE_COLUMN.getCode() == type) {
            // Attribute row numbers are tree-node ids, so only the part before the first "@" is
            // stored as the column number.
            number = number.split("@")[0];
        }
        if (!entity.getBoolean("showfield")) {
            // The hidden key follows the format buildEntity rebuilds: "parent-Property-number" for
            // attributes, "parent-fullNumber" for fixed columns under a dimension.
            String hideColumn = ColumnTypeEnum.ATTRIBUTE_COLUMN.getCode() == type ? entity.getString("parentfield") + "-Property-" + number : entity
                    .getString("parentfield") + "-" + entity.getString("numberfield");
            datasetDataVo.getHideColumns().add(hideColumn);
        }
        DatasetPropertyVo vo = new DatasetPropertyVo();
        vo.setNumber(number);
        vo.setName(entity.getString("namefield"));
        vo.setType(type);
        // Rows under a dimension node take that dimension as source, and their name from the
        // treeMap node for the regenerated id; the node must exist in the cached tree map. Root
        // rows keep the grid name and no source.
        if (!Objects.equals(entity.getString("parentfield"), "root")) {
            vo.setSource(entity.getString("parentfield"));
            vo.setName(treeMap.get(generateCustomTreeNodeId(vo.getNumber(), vo.getSource(), type)).get("name"));
        }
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

    /**
     * 构建维度字段
     *
     * @param sb
     * @param groupSb
     * @param shortNumber
     * @param needGroup
     * @param entity
     * @param datasetDataVo
     * @param treeMap
     * @param isTemplate
     */
    private void fixedHandler(StringBuilder sb, StringBuilder groupSb, String shortNumber, boolean needGroup, DynamicObject entity,
            DatasetDataVo datasetDataVo, Map<String, Map<String, String>> treeMap, boolean isTemplate) {
        if (!Objects.equals(ColumnTypeEnum.FIXED_COLUMN.getCode(), entity.getInt("typefield"))) {
            return;
        }
        //非根节点下的固定列按属性字段构造
        if (!Objects.equals(entity.getString("parentfield"), "root")) {
            // Fixed columns under a dimension node are stored as property columns, not as
            // expression segments.
            buildDatasetProperty(entity, datasetDataVo, ColumnTypeEnum.FIXED_COLUMN.getCode(), treeMap);
            return;
        }
        if (!entity.getBoolean("showfield")) {
            datasetDataVo.getHideColumns().add(entity.getString("numberfield"));
        }
        // Each root dimension row adds "short." and then either a variable or a braced member
        // list, closed by a comma.
        sb.append(shortNumber).append(".");
        // Only visible dimensions join the group-by; hidden ones still filter through the
        // expression.
        if (needGroup && entity.getBoolean("showfield")) {
            groupSb.append(shortNumber).append(",");
        }
        boolean isCur = entity.getBoolean("cur");
        boolean isCurs = entity.getBoolean("curs");
        if (isCur || isCurs) {
            // When both flags are set, $Cur wins over $Curs.
            String param = isCur ? "$Cur" : "$Curs";
            sb.append(param);
            // Whole-table templates accept $Curs only on the entity dimension, matching
            // templateCanUseCursDim.
            if (isTemplate && !DimTypesEnum.ENTITY.getShortNumber().equals(shortNumber) && isCurs) {
                throw new KDBizException(String.format(ResManager
                        .loadKDString("整表取数暂时只支持组织多选。", "DatasetPopMergePlugin_1", "epm-far-formplugin"),
                        entity.getString("namefield")));
            }
        } else {
            // A root dimension row without a variable needs a member condition, or the save fails
            // naming the field.
            if (StringUtils.isBlank(entity.getString("conditionfield"))) {
                throw new KDBizException(String
                        .format(ResManager.loadKDString("”%s”字段请设置过滤条件（包含参数）或移除。",
                                "DatasetPopMergePlugin_0", "epm-far-formplugin"),
                                entity.getString("namefield")));
            }
            String condition = entity.getString("conditionfield");
            // In template mode a comma, meaning several members, is only allowed on the entity
            // dimension.
            if (isTemplate && !DimTypesEnum.ENTITY.getShortNumber().equals(shortNumber) && condition.contains(",")) {
                throw new KDBizException(String.format(ResManager
                        .loadKDString("整表取数暂时只支持组织多选。", "DatasetPopMergePlugin_1", "epm-far-formplugin"),
                        entity.getString("namefield")));
            }
            // Commas become semicolons so the members don't break the comma-separated segment
            // list. "a,b" becomes "D1.{a;b}," and buildEntity reverses it.
            String replace = condition.replace(",", ";");
            sb.append("{").append(replace).append("}");
        }
        sb.append(",");
    }

    /**
     * 设置返回值
     */
    @Override
    protected void buildReturnValueCombo() {
        // The return-value combo only applies to single-valued datasets that have a valid extend
        // model.
        if (!isSingle(getDto())) {
            return;
        }
        final Object extendModeId = getModel().getValue("extendselect");
        if (!LongUtil.isvalidLong(extendModeId)) {
            return;
        }
        Object modelId = getModel().getValue("modelselect");
        List<Tuple<String, String, String>> extendsList =
            fidmDimService.getExtendsFieldstTuple(DataSrcTypeEnum.MERGE_MODEL.getType(),
                    LongUtil.toLong(modelId), LongUtil.toLong(extendModeId));
        // number,name,type
        Map<String, String> extendMap = extendsList.stream().filter(t -> StringUtils.equals("number", t.p3))
                .collect(Collectors.toMap(t -> t.p1, t -> t.p2));
        ComboEdit comboEdit = this.getControl("returnvalue");
        List<ComboItem> items = Lists.newArrayListWithExpectedSize(16);
        EntryGrid entryGrid = this.getControl("entryentity");
        boolean needClearReturnValue = true;
        Object value = getModel().getValue("returnvalue");
        // Offers only the extend fields that currently have a grid row, and notes whether the
        // chosen value still matches some row number.
        for (DynamicObject data : entryGrid.getEntryData().getDataEntitys()) {
            String number = data.getString("numberfield");
            if (extendMap.containsKey(number)) {
                items.add(new ComboItem(new LocaleString(extendMap.get(number)), number));
            }
            if (Objects.equals(number, value)) {
                needClearReturnValue = false;
            }
        }
        comboEdit.setComboItems(items);
        // The selection is cleared when no row carries it, so a removed field cannot stay as the
        // return value.
        if (needClearReturnValue) {
            getModel().setValue("returnvalue", null);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (!isCurPlugin()) {
            return;
        }
        String propertyName = e.getProperty().getName();
        Object value = getModel().getValue(propertyName);
        switch (propertyName) {
            // Changing the source resets everything below it. The type returns to DEFAULT, and the
            // model combo is refilled from the consolidation or report strategy depending on the
            // new value.
            case "sourcefrom":
                setVisibleBySourceFrom();
                clearValue("modelselect", "extendselect", "templateselect", "areaselect");
                clearComboEdit("typeselect", "templateselect", "areaselect");
                getModel().setValue("typeselect", DatasetModelTypeEnum.DEFAULT.getIndex());
                if (Objects.equals(DataSrcTypeEnum.MERGE_MODEL.getType(), value)) {
                    buildModelComboEdit(ModelStrategy.getStrategy(DisModelTypeEnum.CM).getUseModels());
                    paramHandler(DataSrcTypeEnum.MERGE_MODEL);
                } else if (Objects.equals(DataSrcTypeEnum.RPT_MODEL.getType(), value)) {
                    buildModelComboEdit(ModelStrategy.getStrategy(DisModelTypeEnum.RPT).getUseModels());
                    paramHandler(DataSrcTypeEnum.RPT_MODEL);
                }
                break;
            // A new type empties the tree and the dependent selections before afterTypeSelect
            // rebuilds the tree or the combo for that type.
            case "typeselect":
                if (Objects.isNull(value)) {
                    return;
                }
                setVisibleBySourceFrom();
                clearValue("extendselect", "templateselect", "areaselect", "groupbyfield");
                TreeView tree = this.getView().getControl("treeviewap");
                tree.deleteAllNodes();
                afterTypeSelect(DatasetModelTypeEnum.getByIndex(value.toString()), LongUtil.toLong(getModel().getValue("modelselect")));
                break;
            case "modelselect":
                if (StringUtils.isBlank(value)) {
                    return;
                }
                // A new model keeps the current type but clears template, area and extend choices
                // and the rows. It then rebuilds for the current type against the new model.
                clearValue("extendselect", "templateselect", "areaselect");
                clearComboEdit("templateselect", "areaselect");
                initTypeComboEdit((String) getModel().getValue("sourcefrom"));
                clearEntity();
                afterTypeSelect(DatasetModelTypeEnum.getByIndex(getModel().getValue("typeselect").toString()), LongUtil.toLong(value));
                break;
            case "templateselect":
                // Rows and area are cleared before the null check, so deselecting a template also
                // empties the grid.
                clearEntity();
                clearValue("areaselect");
                if (Objects.isNull(value)) {
                    return;
                }
                afterTemplateSelect(LongUtil.toLong(value));
                break;
            case "areaselect":
                if (Objects.isNull(value)) {
                    break;
                }
                // Picking an area by hand starts with no expression and nothing hidden, so every
                // generated row is shown with an empty condition.
                afterAreaSelect(value.toString(), null, Collections.emptySet());
                break;
            case "extendselect":
                // Clearing the extend model hides the return value and restores the full model
                // tree. It removes rows that belong to none of the model's dimensions.
                if (StringUtils.isBlank(value)) {
                    getView().setVisible(false, "returnvalue");
                    initTree(LongUtil.toLong(getModel().getValue("modelselect")));
                    removeEntity(getDimList(LongUtil.toLong(getModel().getValue("modelselect"))));
                    break;
                }
                afterExtendSelect(LongUtil.toLong(value));
                break;
            default:
                break;
        }
    }

    private void clearComboEdit(String... params) {
        // The same empty list is set on every named combo, and each field's value is cleared so it
        // cannot point at a removed item.
        List<ComboItem> items = Lists.newArrayListWithExpectedSize(16);
        for (String param : params) {
            ComboEdit comboEdit = this.getControl(param);
            comboEdit.setComboItems(items);
            getModel().setValue(param, null);
        }
    }

    /**
     * 选择整表取数处理
     *
     * @param area
     * @param expression
     * @param hideColumns
     */
    private void afterAreaSelect(String area, String expression, Set<String> hideColumns) {
        Long modelId = LongUtil.toLong(getModel().getValue("modelselect"));
        // The dimensions always come from the consolidation model type here, regardless of the
        // sourcefrom field that getDimList uses.
        List<DimensionInfo> dimList = new ModelStrategyEx(modelId, DisModelTypeEnum.CM.getType()).getDim().getDimList();
        Map<String, String> params = Maps.newHashMapWithExpectedSize(16);
        if (StringUtils.isNotBlank(expression)) {
            // Saved expressions use short numbers. They are keyed by full number here, and unknown
            // short numbers are kept as they are, so getByNumber can look rows up by dimension
            // number.
            Map<String, String> numberMap = dimList.stream().collect(Collectors.toMap(DimensionInfo::getShortNumber, DimensionInfo::getNumber));
            String[] split = expression.split(",");
            for (String dimAndNumber : split) {
                int i = dimAndNumber.indexOf('.');
                String dim = dimAndNumber.substring(0, i);
                String members = dimAndNumber.substring(i + 1);
                members = members.replace(";", ",");
                members = members.replace("{", "");
                members = members.replace("}", "");
                params.put(numberMap.getOrDefault(dim, dim), members);
            }
        }
        List<DimensionInfo> addTreeList = Lists.newArrayListWithExpectedSize(16);
        List<Tuple<String, String, String>> addTreeExtendList = Lists.newArrayListWithExpectedSize(16);
        //默认类型维度
        Set<String> existNumber = Sets.newHashSetWithExpectedSize(defaultEnum.size());
        Map<String, DimensionInfo> nameMap = dimList.stream().collect(Collectors.toMap(DimensionInfo::getNumber, Function.identity()));
        for (DimTypesEnum dimTypesEnum : defaultEnum) {
            // getByNumber splits the saved value: a variable becomes the param argument and
            // anything else becomes the condition text.
            String condition = getByNumber(params, false, dimTypesEnum.getNumber());
            String param = getByNumber(params, true, dimTypesEnum.getNumber());
            addEntity(dimTypesEnum.getNumber(), dimTypesEnum.getName(), "root", "", ColumnTypeEnum.FIXED_COLUMN.getCode() + "", condition,
                    !hideColumns.contains(dimTypesEnum.getNumber()), param);
            existNumber.add(dimTypesEnum.getNumber());
            addTreeList.add(nameMap.get(dimTypesEnum.getNumber()));
        }
        //页面维
        String pageDimStr = this.getPageCache().get("pageDim");
        Map<String, List<Map<String, Object>>> pageDim = SerializationUtils.fromJsonString(pageDimStr, Map.class);
        //隐藏维
        String hidDimStr = this.getPageCache().get("hideDim");
        Set<String> ignoreSet = Sets.newHashSetWithExpectedSize(16);
        List<Map<String, Object>> hidden = SerializationUtils.fromJsonString(hidDimStr, List.class);
        // "hasDim" is the multidimensional area. Every other area value is an extend-model number
        // from the cached extendsList.
        if (StringUtils.equals(area, "hasDim")) {
            //如果为多维模型渲染维度字段
            //渲染页面维度和隐藏维度
            buildDimEntity(existNumber, nameMap, pageDim, hidden, params, addTreeList, hideColumns);
            //构造其他的维度
            for (DimensionInfo dimensionInfo : dimList) {
                String number = dimensionInfo.getNumber();
                if (existNumber.contains(number)) {
                    continue;
                }
                // Dimensions outside the defaults, page and hidden sets are added with the extra
                // false flag and recorded as ignored. buildDatasetDto then records only their
                // hidden state.
                addEntity(number, dimensionInfo.getName(), "root", "", ColumnTypeEnum.FIXED_COLUMN.getCode() + "", null,
                        !hideColumns.contains(number), null, false);
                ignoreSet.add(number);
                addTreeList.add(dimensionInfo);
            }
            //添加初始化忽略字段
            this.getPageCache().put("ignoreColumn", SerializationUtils.toJsonString(ignoreSet));
            //设置树节点
            initTemplateTreeNode(addTreeList, addTreeExtendList);

        } else {
            //拓展模型
            String extendListStr = this.getPageCache().get("extendsList");
            List<Map<String, Object>> extendList = SerializationUtils.fromJsonString(extendListStr, List.class);
            Optional<Map<String, Object>> any = extendList.stream().filter(t -> area.equals(t.get("number").toString())).findAny();
            if (!any.isPresent()) {
                return;
            }
            Map<String, Object> extendMap = any.get();
            Set<String> extendsDims = fidmDimService.getExtendsDimNumbers(LongUtil.toLong(extendMap.get("id")));
            // Keeps only the page and hidden dimensions that the chosen extend model has.
            // retainAll on keySet removes entries from the deserialized map.
            pageDim.keySet().retainAll(extendsDims);
            Iterator<Map<String, Object>> iterator = hidden.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> next = iterator.next();
                if (!extendsDims.contains(next.get("dimNumber").toString())) {
                    iterator.remove();
                }
            }
            //渲染维度字段
            buildDimEntity(existNumber, nameMap, pageDim, hidden, params, addTreeList, hideColumns);
            //构造其他的维度
            for (String number : extendsDims) {
                if (existNumber.contains(number)) {
                    continue;
                }
                ignoreSet.add(number);
                addEntity(number, nameMap.get(number).getName(), "root", "", ColumnTypeEnum.FIXED_COLUMN.getCode() + "", null,
                        !hideColumns.contains(number), null, false);
                addTreeList.add(nameMap.get(number));
            }
            // 渲染度量字段
            Map<String, String> extendsFields =
                fidmDimService.getExtendsFields(DataSrcTypeEnum.MERGE_MODEL.getType(), modelId, LongUtil.toLong(extendMap.get("id")), "1");
            // Every measure of the extend model is also ignored by buildDatasetDto. The template
            // return value comes from these members, not from measure rows.
            List<String> members = (List<String>) extendMap.get("members");
            members.forEach(member -> {
                ignoreSet.add(member);
                String nameStr = extendsFields.get(member);
                // The field text is split at ";" into the display name and a data type.
                // Non-numeric types get a "text" marker on their tree node.
                String[] split1 = nameStr.split(";");
                addEntity(member, split1[0], "root", "", ColumnTypeEnum.MEASURE.getCode() + "", null,
                        !hideColumns.contains(member), null, false);
                boolean isNumber = DataTypeEnum.isNumber(split1[1]);
                addTreeExtendList.add(new Tuple<>(member, split1[0], isNumber ? "" : "text"));
            });
            //设置树节点
            initTemplateTreeNode(addTreeList, addTreeExtendList);
            //添加初始化忽略字段
            this.getPageCache().put("ignoreColumn", SerializationUtils.toJsonString(ignoreSet));
        }
    }

    private void buildDimEntity(Set<String> existNumber, Map<String, DimensionInfo> nameMap, Map<String, List<Map<String, Object>>> pageDim,
            List<Map<String, Object>> hidden, Map<String, String> params, List<DimensionInfo> addTreeList, Set<String> hideColumns) {
        // Page dimensions take their condition or variable from the saved expression. Dimensions
        // already present, such as the defaults, are skipped so each gets one row.
        for (String s : pageDim.keySet()) {
            if (existNumber.contains(s)) {
                continue;
            }
            String condition = getByNumber(params, false, s);
            String param = getByNumber(params, true, s);
            addEntity(s, nameMap.get(s).getName(), "root", "", ColumnTypeEnum.FIXED_COLUMN.getCode() + "", condition, !hideColumns.contains(s),
                    param);
            existNumber.add(s);
            addTreeList.add(nameMap.get(s));
        }
        for (Map<String, Object> map : hidden) {
            String dimNumber = (String) map.get("dimNumber");
            if (existNumber.contains(dimNumber)) {
                continue;
            }
            // Hidden dimensions are pinned to the member the template fixes for them and are added
            // with the extra false flag. The saved expression does not change them.
            String value = (String) map.get("number");
            addEntity(dimNumber, nameMap.get(dimNumber).getName(), "root", "", ColumnTypeEnum.FIXED_COLUMN.getCode() + "", value,
                    !hideColumns.contains(dimNumber), null, false);
            // Marking the number as present lets later loops over all dimensions skip it.
            existNumber.add(dimNumber);
            addTreeList.add(nameMap.get(dimNumber));
        }
    }

    /**
     * 获取params
     *
     * @param params
     * @param isParam
     * @param key
     * @return
     */
    private String getByNumber(Map<String, String> params, boolean isParam, String key) {
        // Missing keys give null for both calls. For a value "$Curs", the param call returns
        // "$Curs" and the condition call returns null; for "a,b", the reverse.
        if (!params.containsKey(key)) {
            return null;
        }
        String s = params.get(key);
        if (isParam) {
            return "$Cur".equals(s) || "$Curs".equals(s) ? s : null;
        } else {
            return "$Cur".equals(s) || "$Curs".equals(s) ? null : s;
        }
    }

    /**
     * 模板选择处理
     *
     * @param templateId
     */
    private void afterTemplateSelect(Long templateId) {
        if (!LongUtil.isvalidLong(templateId)) {
            return;
        }
        // The service result supplies the hidden and page dimensions, the "hasDim" and "hasExtend"
        // flags and the extend map. It is cached for afterAreaSelect and buildDatasetDto.
        Map<String, Object> temp = BCMMsServiceHelper.getAreaByTemplateId(templateId);
        if (Objects.isNull(temp) || temp.isEmpty()) {
            return;
        }
        ComboEdit comboEdit = this.getControl("areaselect");
        List<ComboItem> items = Lists.newArrayListWithExpectedSize(12);
        //记录隐藏维
        this.getPageCache().put("hideDim", SerializationUtils.toJsonString(temp.get("hideDim")));
        //记录页面维
        this.getPageCache().put("pageDim", SerializationUtils.toJsonString(temp.get("pageDim")));
        // The combo holds one "hasDim" item for a multidimensional template plus one item per
        // extend model. Each item's value is the key afterAreaSelect branches on.
        if (Boolean.parseBoolean(temp.get("hasDim").toString())) {
            //如果为多维模型，加入多维模型
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("多维模型", "DataSetDisplayPlugin_23",
                    "epm-far-formplugin")), "hasDim"));
        }
        if (Boolean.parseBoolean(temp.get("hasExtend").toString())) {
            Map<String, Set<String>> extendMap = (Map<String, Set<String>>) temp.get("extendsMap");
            List<Tuple<String, String, String>> data =
                fidmDimService.getExtendsModel(TypeConversionUtil.getStringValue("sourcefrom", getModel()),
                    LongUtil.toLong(TypeConversionUtil.getStringValue("modelselect", getModel())));
            List<Map<String, Object>> extendList = Lists.newArrayListWithExpectedSize(extendMap.size());
            // Extend-model tuples give number, name and id. Template extend keys are resolved to
            // name and id through this map.
            Map<String, Pair<String, String>> collect = data.stream().collect(Collectors.toMap(t -> t.p1, t -> new Pair<>(t.p2, t.p3)));
            for (Map.Entry<String, Set<String>> entry : extendMap.entrySet()) {
                Pair<String, String> pair = collect.get(entry.getKey());
                String extendName = pair.p1;
                String title = String.format(ResManager.loadKDString("拓展模型-%s", "DataSetDisplayPlugin_34", "epm-far-formplugin"), extendName);
                items.add(new ComboItem(new LocaleString(title), entry.getKey()));
                Map<String, Object> map = Maps.newHashMapWithExpectedSize(4);
                map.put("number", entry.getKey());
                map.put("name", extendName);
                map.put("id", LongUtil.toLong(pair.p2));
                // Each cached entry stores the template's member set for that extend model.
                // builDatasetDtoByType and afterAreaSelect read it back as a list.
                map.put("members", entry.getValue());
                extendList.add(map);
            }
            //记录拓展模型
            this.getPageCache().put("extendsList", SerializationUtils.toJsonString(extendList));
        }
        comboEdit.setComboItems(items);
    }

    /**
     * 删除既不属于所给维度、也不挂在其下的字段行（首行除外）
     *
     * @param collect
     */
    private void removeEntity(List<DimensionInfo> collect) {
        // Compares full dimension numbers: a row stays if it is one of the dimensions or hangs
        // under one.
        Set<String> numberSet = collect.stream().map(t -> t.getNumber()).collect(Collectors.toSet());
        EntryGrid grid = (EntryGrid) getControl("entryentity");
        DynamicObject[] dataEntitys = grid.getEntryData().getDataEntitys();
        List<Integer> deleteRows = Lists.newArrayListWithExpectedSize(16);
        // Walks from the last row down to index 1, so row 0 is never removed. Indices are
        // collected in descending order.
        for (int i = dataEntitys.length - 1; i > 0; i--) {
            if (!numberSet.contains(dataEntitys[i].getString("numberfield"))
                    && !numberSet.contains(dataEntitys[i].getString("parentfield"))) {
                deleteRows.add(i);
            }
        }
        if (CollectionUtils.isNotEmpty(deleteRows)) {
            int[] ints = new int[deleteRows.size()];
            for (int i = 0; i < deleteRows.size(); i++) {
                ints[i] = deleteRows.get(i);
            }
            getModel().deleteEntryRows("entryentity", ints);
        }
    }

    private void initTree(Long modelId) {
        List<DimensionInfo> dimList = getDimList(modelId);
        // The default tree lists every model dimension with its level-0 custom properties and no
        // extend fields.
        List<DynamicObject> customMemberProperties = getCustomMemberProperties(dimList);
        initTreeNode(dimList, Collections.emptyList(), customMemberProperties);
    }

    @Override
    protected List<DimensionInfo> getDimList(Long modelId) {
        String type = (String) getModel().getValue("sourcefrom");
        // The model type comes from the current source field together with the model id, so the
        // same id can resolve under either source.
        DisModelTypeEnum modelType = DisModelTypeEnum.getModelType(type, modelId);
        ModelStrategyEx strategy = new ModelStrategyEx(modelId, modelType.getType());
        List<DimensionInfo> dimList = strategy.getDim().getDimList();
        return dimList;
    }

    /**
     * 拓展模型选择处理
     *
     * @param extendId
     */
    private void afterExtendSelect(Long extendId) {
        if (!LongUtil.isvalidLong(extendId)) {
            return;
        }
        // Only single-valued datasets pick one return value, so only they reveal the combo.
        if (isSingle(getDto())) {
            getView().setVisible(true, "returnvalue");
        }
        Long modelId = LongUtil.toLong(getModel().getValue("modelselect"));
        List<DimensionInfo> dimList = getDimList(modelId);
        Set<String> extendsDims = fidmDimService.getExtendsDims(extendId);
        // Extend dimensions are matched on short number. The tree then offers only those
        // dimensions, their custom properties and the extend model's fields.
        List<DimensionInfo> collect = dimList.stream().filter(t -> extendsDims.contains(t.getShortNumber())).collect(Collectors.toList());
        List<Tuple<String, String, String>> extendsList =
            fidmDimService.getExtendsFieldstTuple(DataSrcTypeEnum.MERGE_MODEL.getType(), modelId, extendId);
        List<DynamicObject> customMemberProperties = getCustomMemberProperties(collect);
        initTreeNode(collect, extendsList, customMemberProperties);
        // Rows are pruned before the return-value combo is rebuilt, so the combo only offers
        // fields that still have rows.
        removeEntity(collect);
        buildReturnValueCombo();
    }

    /**
     * 初始化树字段
     *
     * @param dimInfoList
     * @param extendsList
     */
    private void initTemplateTreeNode(List<DimensionInfo> dimInfoList, List<Tuple<String, String, String>> extendsList) {
        // Template trees carry no custom member properties.
        initTreeNode(dimInfoList, extendsList, Collections.emptyList());
    }

    /**
     * 单据类型选择处理
     *
     * @param type
     * @param modelId
     */
    private void afterTypeSelect(DatasetModelTypeEnum type, Long modelId) {
        // Every type change starts from an empty grid. Callers that restore saved rows must call
        // this first.
        clearEntity();
        boolean operateIsible = true;
        switch (type) {
            case DEFAULT:
                initTree(modelId);
                break;
            case EXTEND:
                // The extend and template combos are filled only for a valid model id; otherwise
                // they stay as they were.
                if (LongUtil.isvalidLong(modelId)) {
                    buildExtendComboEdit(modelId);
                }
                break;
            case TEMPLATE:
                if (LongUtil.isvalidLong(modelId)) {
                    buildTepmlateComboEdit(modelId);
                }
                operateIsible = false;
                break;
            default:
                break;
        }
        // Group-by is hidden for templates, because builDatasetDtoByType always clears groupBy in
        // that branch.
        getView().setVisible(operateIsible, "groupbyfield");
    }

    /**
     * 构造表格删除行事件
     * 整表取数不能删除
     *
     * @param e
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        if (!isCurPlugin()) {
            return;
        }
        // The stored type must equal the TEMPLATE index for the veto to apply. Whole-table rows
        // are fixed by the template, so deletion is cancelled with a tip.
        if (DatasetModelTypeEnum.TEMPLATE.getIndex().equals(getModel().getValue("typeselect"))) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("整表取数请勿删除列。", "DatasetConditionPlugin_2", "epm-far-formplugin"));
            e.setCancel(true);
            return;
        }
        super.beforeDeleteRow(e);
    }

    /**
     * 构造模板下拉
     *
     * @param modelId
     */
    private void buildTepmlateComboEdit(Long modelId) {
        Map<Long, String> template = BCMMsServiceHelper.getTemplate(modelId);
        ComboEdit comboEdit = this.getControl("templateselect");
        List<ComboItem> items = Lists.newArrayListWithExpectedSize(12);
        // An empty item list is still set, so a model without templates shows no items from an
        // earlier model.
        if (Objects.isNull(template) || template.isEmpty()) {
            comboEdit.setComboItems(items);
            return;
        }
        for (Map.Entry<Long, String> entry : template.entrySet()) {
            items.add(new ComboItem(new LocaleString(entry.getValue()), entry.getKey().toString()));
        }
        comboEdit.setComboItems(items);
    }

    /**
     * 构造拓展模型下拉
     *
     * @param modelId
     */
    private void buildExtendComboEdit(Long modelId) {
        // Clears the selection before refilling, so an id from another model does not stay
        // selected.
        getModel().setValue("extendselect", null);
        List<Tuple<String, String, String>> data = fidmDimService.getExtendsModel(DataSrcTypeEnum.MERGE_MODEL.getType(), modelId);
        dataSetOperate.buildComboEditForTuple(getView(), data, "extendselect");
    }

    private List<DynamicObject> getCustomMemberProperties(List<DimensionInfo> dimInfoList) {
        Set<Long> dimIds = Sets.newHashSetWithExpectedSize(dimInfoList.size());
        dimInfoList.forEach(dim -> {
            Long dimId = dim.getId();
            dimIds.add(dimId);
        });
        // Loads level-0 custom property values for the given dimensions; the query returns id,
        // name, number and the owning dimension's id and number.
        QFilter dimFilter = new QFilter("dimension", "in", dimIds);
        QFilter levelFilter = new QFilter("level", "=", 0);
        return QueryServiceHelper.query("bcm_definedpropertyvalue", "id,name,number,dimension.id,dimension.number",
                new QFilter[] {dimFilter, levelFilter});
    }
}
