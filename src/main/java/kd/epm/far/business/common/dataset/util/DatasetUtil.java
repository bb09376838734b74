/*
 * Loads a saved dataset, read as its header row and its single source row through
 * DatasetDataReader, into a DatasetDto, and derives from such a dto its details text, its columns,
 * its column names and its member expressions. getSingleDataSetDto is the path most readers take:
 * it copies the source fields, unpacks the JSON data into ids, and ends with buildManageVo to
 * attach join, calculated and rename rows. The column methods branch three ways: EMR fields, a
 * table of fields, or model dimensions plus FMONEY, which addTransformRow may swap for one column
 * per member. Expressions are comma-separated "SN.members" items whose $Cur parts get picked
 * members.
 */
package kd.epm.far.business.common.dataset.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.dataset.calculate.cal.CalculateStrategy;
import kd.epm.far.business.common.dataset.dto.DatasetCalculateVo;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetEntityVo;
import kd.epm.far.business.common.dataset.dto.DatasetFilterVo;
import kd.epm.far.business.common.dataset.dto.DatasetJoinVo;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.dataset.dto.DatasetRenameVo;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.enums.FidmDataTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.emr.EMRFieldHelper;
import kd.epm.far.business.emr.dto.EMRFieldDisplayInfo;
import kd.epm.far.business.far.model.AnalysisDataHandler;
import kd.epm.far.common.common.enums.RangeEnum;
import kd.epm.far.common.common.util.LongUtil;

/**
 * Reading datasets: a saved dataset (fidm_dataset with its source fidm_dataset_single) as a
 * DatasetDto, its details and the kinds of its source.
 */
public class DatasetUtil {

    /** The sources read as tables of fields rather than through the dimensions of a model. */
    public static final List<String> DATASET_SOURCEFROM_LIST = Collections.unmodifiableList(Arrays.asList(
            DataSrcTypeEnum.ISC_METADATA.getType(), DataSrcTypeEnum.BCM_ISC_METADATA.getType(),
            DataSrcTypeEnum.CSV.getType(), DataSrcTypeEnum.EPM_VOUCHER.getType()));

    /** The type of an entity; the platform refuses an entity it does not know. */
    public static MainEntityType getEntityType(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber);
    }

    /** Whether the dataset's source is read as a table of fields (see DATASET_SOURCEFROM_LIST). */
    public static Boolean isMetadtaSrcType(DatasetDto dto) {
        // A null dto gives false; the type is compared by exact text with the four listed source
        // types.
        return dto != null && DATASET_SOURCEFROM_LIST.contains(dto.getDataSrcType());
    }

    /**
     * Whether saved data describes what the dataset reads: columns, or a metadata object, template
     * or voucher with an id.
     */
    public static boolean checkDataSetVoExist(DatasetDataVo vo) {
        // Each && pair binds before ||, so every branch guards its own null and the first passing
        // one decides. For example, no columns but a template whose id passes isValidLong gives
        // true, and a null vo gives false.
        return vo != null && (vo.getColumns() != null && !vo.getColumns().isEmpty()
                || vo.getMetadata() != null && LongUtil.isValidLong(vo.getMetadata().getMetadataId())
                || vo.getTemplate() != null && LongUtil.isValidLong(vo.getTemplate().getTemplateId())
                || vo.getDatasetVoucherVo() != null && LongUtil.isValidLong(vo.getDatasetVoucherVo().getId()));
    }

    /**
     * A saved dataset with its source; for an EMR model the business model is the one its ebdataset
     * holds.
     */
    public static DatasetDto getSingleDataSetDto(Long datasetId) {
        // The header is read without a null check, so an id with no saved dataset fails on the
        // first getString; addDtoProperty checks getDataSet before calling this.
        DynamicObject dataset = DatasetDataReader.getDataSet(datasetId);
        DatasetDto dto = new DatasetDto();
        dto.setId(datasetId);
        dto.setNumber(dataset.getString("number"));
        dto.setName(dataset.getString("name"));
        dto.setDiscmodelId(dataset.getLong("discmodel.id"));
        dto.setCategoryId(dataset.getLong("category.id"));
        dto.setType(dataset.getString("type"));
        dto.setStyle(dataset.getString("currentstyle"));
        dto.setScope(dataset.getString("scope"));
        dto.setChapterId(dataset.getLong("chapterid"));
        DynamicObject single = DatasetDataReader.getSingleDS(datasetId);
        // Without a source row the dto keeps only the header fields and returns before
        // buildManageVo, so no join, calculated or rename rows are attached.
        if (single == null) {
            return dto;
        }
        dto.setDataSrcType(single.getString("datasrctype"));
        dto.setDataSrcId(single.getLong("datasrcid"));
        dto.setDataSrcNumber(single.getString("datasrcnumber"));
        dto.setExpression(single.getString("expression"));
        // Both expressions start from the saved one; buildDetails and getColumnsByExpression
        // prefer the temporary one, so they read the saved expression until a caller sets another.
        dto.setTempExpression(single.getString("expression"));
        dto.setValue(single.getString("value"));
        dto.setDefValue(single.getString("defvalue"));
        dto.setGroupBy(single.getString("groupby"));
        dto.setOrderBy(single.getString("orderby"));
        dto.setAsc(single.getString("asc"));
        String top = single.getString("top");
        // A blank top becomes null, which getResultByPreview replaces with PREVIEW_TOP for a
        // preview; a text that is not an integer makes Integer.valueOf throw
        // NumberFormatException.
        dto.setTop(StringUtils.isBlank(top) ? null : Integer.valueOf(top));
        dto.setDimNum(single.getString("dimnum"));
        dto.setMemberNum(single.getString("membernum"));
        dto.setData(single.getString("data"));
        dto.setEbDataset(single.getString("ebdataset"));
        dto.setExtendsModelId(single.getLong("extendsmodelid"));
        dto.setExtendsModelNumber(single.getString("extendsmodelnumber"));
        // Only an EMR model whose ebdataset text is a valid long gets a business model id; for
        // every other source it stays unset.
        if (DataSrcTypeEnum.EMR_MODEL.getType().equals(dto.getDataSrcType()) && LongUtil.isValidLong(dto.getEbDataset())) {
            dto.setBizModelId(LongUtil.toLong(dto.getEbDataset()));
        }
        if (StringUtils.isNotBlank(dto.getData())) {
            // Of the parsed data only the metadata, template and voucher parts are copied here,
            // each only when present, so a dataset with just a voucher part gets no metadata or
            // template id.
            DatasetDataVo vo = JSON.parseObject(dto.getData(), DatasetDataVo.class);
            if (vo.getMetadata() != null) {
                dto.setMetadataId(vo.getMetadata().getMetadataId());
                dto.setMetadataType(vo.getMetadata().getMetadataType());
            }
            if (vo.getTemplate() != null) {
                dto.setTemplateId(vo.getTemplate().getTemplateId());
                dto.setArea(vo.getTemplate().getArea());
            }
            if (vo.getDatasetVoucherVo() != null) {
                dto.setVoucherId(vo.getDatasetVoucherVo().getId());
                dto.setVoucherNumber(vo.getDatasetVoucherVo().getVoucherNumber());
                dto.setVoucherType(vo.getDatasetVoucherVo().getVoucherType());
            }
        }
        buildManageVo(dto, datasetId);
        return dto;
    }

    /**
     * Sets the details of a dataset: one "dimension: members" part per item of its expression (the
     * temporary one when set), the dimension named as in the source model.
     */
    public static void buildDetails(DatasetDto dto) {
        // A non-blank temporary expression wins over the saved one; with neither, the details are
        // set to an empty text, not null.
        String expression = StringUtils.isNotBlank(dto.getTempExpression()) ? dto.getTempExpression() : dto.getExpression();
        if (StringUtils.isBlank(expression)) {
            dto.setDetails("");
            return;
        }
        // Outside a model source the map stays empty, so each dimension shows as its short number.
        Map<String, String> names = Collections.emptyMap();
        if (DataSrcTypeEnum.isModel(dto.getDataSrcType()) && LongUtil.isValidLong(dto.getDataSrcId())) {
            String modelType = DisModelTypeEnum.getModelType(dto.getDataSrcType(), dto.getDataSrcId()).getType();
            // When two dimensions share a short number the merge keeps the first one's name
            // instead of throwing.
            names = new ModelStrategyEx(dto.getDataSrcId(), modelType).getDim().getDimList().stream()
                    .collect(Collectors.toMap(DimensionInfo::getShortNumber, DimensionInfo::getName, (a, b) -> a));
        }
        StringBuilder details = new StringBuilder();
        // Items are split on commas and trimmed before splitDimAndMemb. Trace:
        // "Entity.{A;B},Account.C", with Entity named N in the model and Account absent from the
        // map, gives "N: A, B; Account: C".
        for (String item : expression.split(",")) {
            String[] parts = DatasetExpressionHelper.splitDimAndMemb(item.trim());
            if (details.length() > 0) {
                details.append("; ");
            }
            // An item without a member part is shown as it stands.
            if (parts.length < 2) {
                details.append(parts[0]);
                continue;
            }
            // Braces are dropped by cutting the first and last characters, then each ";" between
            // members turns into ", ".
            String members = parts[1].startsWith("{") ? parts[1].substring(1, parts[1].length() - 1) : parts[1];
            details.append(names.getOrDefault(parts[0], parts[0])).append(": ").append(members.replace(";", ", "));
        }
        dto.setDetails(details.toString());
    }

    /** The sources without dimensions: the same as DATASET_SOURCEFROM_LIST. */
    public static final List<String> NONDIMENSION_LIST = DATASET_SOURCEFROM_LIST;

    /** The comparisons a column filter may use. */
    private static final List<String> CONDITIONS = Arrays.asList("=", ">=", "<=", ">", "<", "like", "in");

    /** The dataset's result calculated from the stored data (see CalculateStrategy). */
    public static Object getResult(DatasetDto dto) {
        return CalculateStrategy.calculate(dto);
    }

    /**
     * Refuses a column filter of the dataset with an unknown comparison, or a comparison of size
     * whose value is not a number.
     */
    public static void checkCondition(DatasetDto dto) {
        // Blank data has no column filters, so nothing is refused.
        if (StringUtils.isBlank(dto.getData())) {
            return;
        }
        DatasetDataVo vo = JSON.parseObject(dto.getData(), DatasetDataVo.class);
        // Null column and filter lists are walked as empty ones.
        for (DatasetPropertyVo column : vo.getColumns() == null ? Collections.<DatasetPropertyVo>emptyList() : vo.getColumns()) {
            for (DatasetFilterVo filter : column.getFilters() == null ? Collections.<DatasetFilterVo>emptyList() : column.getFilters()) {
                // Comparisons are matched by exact text, so "LIKE", " = " or a null condition are
                // refused, with the field's name in the message.
                if (!CONDITIONS.contains(filter.getCondition())) {
                    throw new KDBizException(String.format(ResManager.loadKDString("字段“%1$s”的条件“%2$s”不正确。", "DatasetUtil_0",
                            "epm-far-business"), column.getName(), filter.getCondition()));
                }
                // Only the four size comparisons need a number. The value is trimmed and then
                // parsed as a BigDecimal, so " 1.5 " passes and "abc" fails. A null value throws
                // from trim, and the RuntimeException catch turns that into the not-a-number
                // message as well.
                if (filter.getCondition().startsWith(">") || filter.getCondition().startsWith("<")) {
                    try {
                        new BigDecimal(filter.getValue().trim());
                    } catch (RuntimeException e) {
                        throw new KDBizException(String.format(ResManager.loadKDString("字段“%1$s”的条件值“%2$s”不是数字。", "DatasetUtil_1",
                                "epm-far-business"), column.getName(), filter.getValue()));
                    }
                }
            }
        }
    }

    /**
     * The expression of the members picked per dimension (short number to its members: dimNumber,
     * number, range): "SN.number" for one member without range, otherwise "SN.{number.range;...}".
     * With withCur, a dimension checked as current ("cur" or "curs" of curKeys, by short number) gives
     * "$Cur" (or its offset "{a;b}" or scope "{$Cur.scope}" of offsetKeys) or "$Curs" instead.
     */
    public static String buildExpression(Map<String, List<Map<String, String>>> members, Map<String, Set<String>> curKeys,
                                         Map<String, Map<String, String>> offsetKeys, boolean withCur) {
        // Items follow the iteration order of members and are joined by commas, each starting with
        // "SN.".
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<Map<String, String>>> entry : members.entrySet()) {
            String shortNumber = entry.getKey();
            List<Map<String, String>> list = entry.getValue();
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(shortNumber).append(".");
            // The checks run in order: a "cur" dimension, then a "curs" one, then the picked
            // members, so a dimension in both sets gets $Cur. Without withCur or curKeys, the
            // picked members are always used.
            if (withCur && curKeys != null && curKeys.getOrDefault("cur", Collections.emptySet()).contains(shortNumber)) {
                // Offsets and scopes are read per short number from the "offset" and "scoped"
                // maps, and an offset wins over a scope. For example, offset "$Cur-1,$Cur" gives
                // "SN.{$Cur-1;$Cur}" and scope "IChild" gives "SN.{$Cur.IChild}".
                String offset = offsetKeys == null ? null : offsetKeys.getOrDefault("offset", Collections.emptyMap()).get(shortNumber);
                String scoped = offsetKeys == null ? null : offsetKeys.getOrDefault("scoped", Collections.emptyMap()).get(shortNumber);
                if (StringUtils.isNotBlank(offset)) {
                    sb.append(offset.contains(",") ? "{" + offset.replace(",", ";") + "}" : offset);
                } else if (StringUtils.isNotBlank(scoped)) {
                    sb.append("{").append(DatasetSpecialVarHelper.CUR).append(".").append(scoped).append("}");
                } else {
                    sb.append(DatasetSpecialVarHelper.CUR);
                }
            } else if (withCur && curKeys != null && curKeys.getOrDefault("curs", Collections.emptySet()).contains(shortNumber)) {
                sb.append(DatasetSpecialVarHelper.CURS);
            } else if (list.size() == 1 && StringUtils.isBlank(list.get(0).get("range"))) {
                sb.append(list.get(0).get("number"));
            } else {
                sb.append("{").append(list.stream().map(m -> StringUtils.isBlank(m.get("range")) ? m.get("number")
                        : m.get("number") + "." + rangeNumber(m.get("range"))).collect(Collectors.joining(";"))).append("}");
            }
        }
        return sb.toString();
    }

    /** A range given by its value (as the EMR member pickers give it) is written by its number. */
    private static String rangeNumber(String range) {
        // This is called only with a non-blank range, so parseInt never sees an empty text. An
        // all-digit value unknown to RangeEnum, or a text with any other character, is kept as
        // given, while more digits than an int holds make parseInt throw.
        RangeEnum byValue = range.chars().allMatch(Character::isDigit) ? RangeEnum.getRangeByVal(Integer.parseInt(range)) : null;
        return byValue == null ? range : byValue.getNumber();
    }

    /** The expression of the members picked per dimension, as the four-argument form without offsets. */
    public static String buildExpression(Map<String, List<Map<String, String>>> members, Map<String, Set<String>> curKeys, boolean withCur) {
        return buildExpression(members, curKeys, null, withCur);
    }

    /**
     * The expression with the members given per dimension (short number, in any case) in place of
     * its $Cur/$Curs members: one member as "SN.m", several as "SN.{m1;m2}"; items without given
     * members stay. The model's number and the flag do not change it.
     */
    public static String replaceExpressionDimVar(String modelShowNumber, String expression, Map<String, Set<String>> params, boolean checkModel) {
        // A blank expression or no given members returns the expression unchanged, spacing
        // included.
        if (StringUtils.isBlank(expression) || params == null || params.isEmpty()) {
            return expression;
        }
        Map<String, Set<String>> upper = new LinkedHashMap<>();
        // Keys are upper-cased with the English locale so that lookup ignores case; keys that
        // differ only in case collapse to the later one in the map's iteration order.
        params.forEach((k, v) -> upper.put(k.toUpperCase(Locale.ENGLISH), v));
        List<String> items = new ArrayList<>();
        for (String item : expression.split(",")) {
            String[] parts = DatasetExpressionHelper.splitDimAndMemb(item.trim());
            // An item keeps its trimmed text when it has no member part, no non-empty given set,
            // or no $Cur in its members. isContainCurVar also matches $Curs, "$Cur-1" and
            // "{$Cur.IChild}", so their whole member part is replaced and any offset or scope is
            // dropped.
            Set<String> members = parts.length < 2 ? null : upper.get(parts[0].toUpperCase(Locale.ENGLISH));
            if (members == null || members.isEmpty() || !DatasetSpecialVarHelper.isContainCurVar(parts[1])) {
                items.add(item.trim());
            } else {
                // The dimension keeps its own case. For example, "entity.$Cur,Account.A" with
                // ENTITY given {E1} gives "entity.E1,Account.A"; given {E1, E2}, in that set's
                // order, it gives "entity.{E1;E2},Account.A".
                items.add(parts[0] + "." + (members.size() == 1 ? members.iterator().next() : "{" + String.join(";", members) + "}"));
            }
        }
        return String.join(",", items);
    }

    /** Whether the dataset reads a model by its dimensions (not a table of fields). */
    public static boolean isDimension(DatasetDto dto) {
        // A null dto counts as a dimension source, since isMetadtaSrcType gives false for it.
        return !isMetadtaSrcType(dto);
    }

    /** Gives a dataset taken from a saved setting the source details its saved dataset has and it lacks. */
    public static void addDtoProperty(DatasetDto dto) {
        // Leaves the dto unchanged when it has no valid id or no saved dataset matches, so
        // getSingleDataSetDto below never meets a missing header.
        if (dto.getId() == null || !LongUtil.isValidLong(dto.getId()) || DatasetDataReader.getDataSet(dto.getId()) == null) {
            return;
        }
        DatasetDto saved = getSingleDataSetDto(dto.getId());
        // Only blank or invalid fields are filled; values already set on the dto win over the
        // saved ones.
        if (StringUtils.isBlank(dto.getDataSrcType())) {
            dto.setDataSrcType(saved.getDataSrcType());
        }
        if (!LongUtil.isValidLong(dto.getDataSrcId())) {
            dto.setDataSrcId(saved.getDataSrcId());
        }
        // The temporary expression is filled only here, together with the expression; from the
        // saved dataset both equal its saved expression.
        if (StringUtils.isBlank(dto.getExpression())) {
            dto.setExpression(saved.getExpression());
            dto.setTempExpression(saved.getTempExpression());
        }
        if (StringUtils.isBlank(dto.getData())) {
            dto.setData(saved.getData());
        }
        if (StringUtils.isBlank(dto.getEbDataset())) {
            dto.setEbDataset(saved.getEbDataset());
        }
    }

    /** The rows a preview shows at most. */
    private static final int PREVIEW_TOP = 100;

    /**
     * The dataset's result (at most PREVIEW_TOP rows for a preview); a failure is given back as its
     * exception instead of thrown.
     */
    public static Object getResultByPreview(DatasetDto dto, Boolean preview) {
        try {
            // For a preview, a top that is null, zero or below, or above 100 becomes 100, e.g. 500
            // becomes 100 and 20 stays. The dto itself is changed, so the caller sees the new top
            // afterwards.
            if (Boolean.TRUE.equals(preview) && (dto.getTop() == null || dto.getTop() <= 0 || dto.getTop() > PREVIEW_TOP)) {
                dto.setTop(PREVIEW_TOP);
            }
            return getResult(dto);
        } catch (RuntimeException e) {
            // Only runtime exceptions are given back, so callers tell a failure from a result by
            // testing instanceof, as getAiResultByPreview does.
            return e;
        }
    }

    /**
     * The result of a dataset an AI helper built, narrowed by the handler (if any) to the members
     * picked elsewhere; a failure is given back as its exception.
     */
    public static Object getAiResultByPreview(DatasetDto dto, boolean preview, AnalysisDataHandler handler, Map<String, String> needFillProperty) {
        if (handler != null) {
            // The handler's drill runs on the dto before the calculation reads it.
            handler.drill(dto);
        }
        Object result = getResultByPreview(dto, preview);
        // handle runs only on a successful result; an exception, or a missing handler, passes the
        // result through as it is.
        return result instanceof RuntimeException || handler == null ? result : handler.handle(result);
    }

    /** The form that edits a dataset in a pop-up (the AbsDatasetPopEditPlugin family). */
    public static final String POP_FORM = "fidm_dataset_single_edit";

    /** The pop-up editor of a dataset (not opened yet), with or without its permission class field. */
    public static FormShowParameter getPopFormShow(DatasetDto dto, boolean needPermClass) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(POP_FORM);
        param.getOpenStyle().setShowType(ShowType.Modal);
        // The editor receives the whole dto as JSON, and separately the model id as text and the
        // dataset type.
        param.setCustomParam("datasetDto", JSON.toJSONString(dto));
        param.setCustomParam("needPermClass", needPermClass);
        param.setCustomParam("dmmodelid", String.valueOf(dto.getDiscmodelId()));
        param.setCustomParam("type", dto.getType());
        return param;
    }

    /** Whether a saved dataset reads a table of fields (see DATASET_SOURCEFROM_LIST). */
    public static Boolean isMetadataDataSet(Long datasetId) {
        return isMetadtaSrcType(getSingleDataSetDto(datasetId));
    }

    /** Whether a saved dataset reads its model through an extend model. */
    public static Boolean isExtDataSet(Long datasetId) {
        DynamicObject single = DatasetDataReader.getSingleDS(datasetId);
        // Reads only the source row; a dataset without one gives false.
        return single != null && LongUtil.isValidLong(single.getLong("extendsmodelid"));
    }

    /** The columns of a saved dataset read as a table of fields (id and number, name, type, source). */
    public static List<Map<String, Object>> getColumnsByCustom(Long datasetId) {
        // Goes through getColumnsByExpression with withTransform, so the member columns of a
        // column dimension are included and get their "dim='member'" number as id.
        List<Map<String, Object>> columns = getColumnsByExpression(getSingleDataSetDto(datasetId));
        for (Map<String, Object> column : columns) {
            column.put("id", column.get("number"));
        }
        return columns;
    }

    /** The numbers of the value (measure) columns of a saved dataset. */
    public static Set<String> getMetadataMoneyKey(Long datasetId) {
        Set<String> keys = new HashSet<>();
        for (Map<String, Object> column : getColumnsByExpression(getSingleDataSetDto(datasetId))) {
            // Types are compared as text against FidmDataTypeEnum's measure list; the HashSet
            // keeps no column order.
            if (FidmDataTypeEnum.getMeasureList().contains(String.valueOf(column.get("type")))) {
                keys.add(String.valueOf(column.get("number")));
            }
        }
        return keys;
    }

    /**
     * Gives a dataset the joins, calculated and renamed columns the management page saved with a
     * dataset (joinentity, calculateentity, renameentity of its source); a copy takes those of the
     * dataset it copies.
     */
    public static void buildManageVo(DatasetDto dto, Long datasetId) {
        // A fresh management vo is set every time, empty when the dataset has no source row, so
        // earlier joins on the dto are replaced.
        DatasetEntityVo manageVo = new DatasetEntityVo();
        DynamicObject single = DatasetDataReader.getSingleDS(datasetId);
        if (single != null) {
            // Joins and calculations are each numbered 0, 1, ... in row order, separately; renames
            // get no seq.
            int seq = 0;
            for (DynamicObject row : single.getDynamicObjectCollection("joinentity")) {
                DatasetJoinVo join = new DatasetJoinVo();
                join.setJoinNumber(row.getString("joinnumber"));
                join.setEntityName(row.getString("joinsource"));
                join.setOnField(row.getString("joinfield"));
                join.setSelectFieldStr(row.getString("selectfields"));
                // The comma list of selected fields is trimmed, blanks are dropped and duplicates
                // collapsed with first order kept, e.g. "a, b,a" gives [a, b]; the raw text is
                // kept beside it.
                join.setSelectFields(new LinkedHashSet<>(split(row.getString("selectfields"))));
                join.setSeq(seq++);
                manageVo.getJoinVos().add(join);
            }
            seq = 0;
            for (DynamicObject row : single.getDynamicObjectCollection("calculateentity")) {
                DatasetCalculateVo calculate = new DatasetCalculateVo();
                calculate.setNumber(row.getString("calnumber"));
                calculate.setName(row.getString("calname"));
                calculate.setExpression(row.getString("calexpression"));
                calculate.setSeq(seq++);
                manageVo.getCalculateVos().add(calculate);
            }
            for (DynamicObject row : single.getDynamicObjectCollection("renameentity")) {
                DatasetRenameVo rename = new DatasetRenameVo();
                rename.setNumber(row.getString("renamenumber"));
                rename.setName(row.getString("renamename"));
                manageVo.getRenameVos().add(rename);
            }
        }
        dto.setManageVo(manageVo);
    }

    /** A join of the management page's join entry row. */
    public static DatasetJoinVo getJoinVo(DynamicObject row) {
        // Maps a join row as buildManageVo does but sets no seq; the field keys used here and
        // there must change together.
        DatasetJoinVo join = new DatasetJoinVo();
        join.setJoinNumber(row.getString("joinnumber"));
        join.setEntityName(row.getString("joinsource"));
        join.setOnField(row.getString("joinfield"));
        join.setSelectFieldStr(row.getString("selectfields"));
        join.setSelectFields(new LinkedHashSet<>(split(row.getString("selectfields"))));
        return join;
    }

    /** A calculated column of the management page's calculation entry row. */
    public static DatasetCalculateVo getCalculateVo(DynamicObject row) {
        DatasetCalculateVo calculate = new DatasetCalculateVo();
        calculate.setNumber(row.getString("calnumber"));
        calculate.setName(row.getString("calname"));
        calculate.setExpression(row.getString("calexpression"));
        return calculate;
    }

    /** The names of a saved dataset's columns, by column number. */
    public static Map<String, String> getColumnName(Long datasetId, boolean withRename) {
        return getColumnName(getSingleDataSetDto(datasetId), withRename);
    }

    /**
     * The names of a dataset's columns, by column number (the number of a column dimension's member
     * column: the member); withRename, also those of its join columns ("entity.field": the field's
     * name) and calculated columns, each under the name it was renamed to.
     */
    public static Map<String, String> getColumnName(DatasetDto dto, boolean withRename) {
        Map<String, String> names = new LinkedHashMap<>();
        // Member columns of a column dimension are included, and a later column with the same key
        // overwrites an earlier one.
        for (Map<String, Object> column : getColumnsByExpression(dto, true)) {
            String number = column.get("number").toString();
            // A member column's "Account='A1'" becomes the key "A1": the text after "=" with its
            // quotes removed.
            names.put(number.contains("=") ? number.split("=")[1].replace("'", "") : number, String.valueOf(column.get("name")));
        }
        DatasetEntityVo manageVo = dto.getManageVo();
        if (withRename && manageVo != null) {
            for (DatasetJoinVo join : manageVo.getJoinVos()) {
                // Join columns are keyed "entity.field" and named by the field's display name in
                // the current locale, or by the field number when the entity has no such field.
                Map<String, IDataEntityProperty> fields = getEntityType(join.getEntityName()).getAllFields();
                for (String field : join.getSelectFields()) {
                    IDataEntityProperty property = fields.get(field);
                    names.put(join.getEntityName() + "." + field, property == null ? field : property.getDisplayName().getLocaleValue());
                }
            }
            // Calculated names go in before renames, so a rename of the same number replaces any
            // column or calculated name; for example, FMONEY renamed to R maps FMONEY to R.
            manageVo.getCalculateVos().forEach(calculate -> names.put(calculate.getNumber(), calculate.getName()));
            manageVo.getRenameVos().forEach(rename -> names.put(rename.getNumber(), rename.getName()));
        }
        return names;
    }

    /** The columns of a dataset (number, name, type of FidmDataTypeEnum, source). */
    public static List<Map<String, Object>> getColumnsByExpression(DatasetDto dto) {
        return getColumnsByExpression(dto, true);
    }

    /**
     * The columns of a dataset (number, name, type of FidmDataTypeEnum, source): a model's
     * dimensions of the expression then FMONEY, or the shown columns of a source read as a table of
     * fields (value columns as numbers); with the column dimension's member columns when withTransform.
     * An EMR one (a business-model board's) has the fields of its business model, col_type "1" (a
     * dimension field) or "2" (a value field) as DatasetColumnHelper types them.
     */
    public static List<Map<String, Object>> getColumnsByExpression(DatasetDto dto, boolean withTransform) {
        List<Map<String, Object>> columns = new ArrayList<>();
        // An EMR source is answered by its business model's fields alone, with no FMONEY and no
        // transform.
        if (dto.isEmr()) {
            for (EMRFieldDisplayInfo field : EMRFieldHelper.getFieldBeans(dto.getDataSrcId(), LongUtil.toLong(dto.getEbDataset()))) {
                // A field with a valid dimension id is a dimension column, typed LCD with col_type
                // "1"; any other field is a value column, typed LEM with "2".
                boolean dim = LongUtil.isValidLong(field.getDimensionId());
                Map<String, Object> column = column(field.getNumber(), field.getName(), (dim ? FidmDataTypeEnum.LCD : FidmDataTypeEnum.LEM).getType(), null);
                column.put("col_type", dim ? "1" : "2");
                columns.add(column);
            }
            return columns;
        }
        if (isMetadtaSrcType(dto)) {
            // Blank data gives no columns and hidden columns are skipped. A column listed in the
            // dto's comma value list is typed REM, any other LET. This path returns before FMONEY
            // and the transform.
            DatasetDataVo vo = StringUtils.isBlank(dto.getData()) ? new DatasetDataVo() : JSON.parseObject(dto.getData(), DatasetDataVo.class);
            List<String> values = split(dto.getValue());
            for (DatasetPropertyVo property : vo.getColumns() == null ? Collections.<DatasetPropertyVo>emptyList() : vo.getColumns()) {
                if (vo.getHideColumns() == null || !vo.getHideColumns().contains(property.getNumber())) {
                    columns.add(column(property.getNumber(), property.getName(), values.contains(property.getNumber())
                            ? FidmDataTypeEnum.REM.getType() : FidmDataTypeEnum.LET.getType(), property.getSource()));
                }
            }
            return columns;
        }
        // Model dimensions are read only for a model source with a valid id and a non-blank
        // expression; otherwise the list holds FMONEY alone.
        String expression = StringUtils.isNotBlank(dto.getTempExpression()) ? dto.getTempExpression() : dto.getExpression();
        if (DataSrcTypeEnum.isModel(dto.getDataSrcType()) && LongUtil.isValidLong(dto.getDataSrcId()) && StringUtils.isNotBlank(expression)) {
            String modelType = DisModelTypeEnum.getModelType(dto.getDataSrcType(), dto.getDataSrcId()).getType();
            Map<String, DimensionInfo> dims = new ModelStrategyEx(dto.getDataSrcId(), modelType).getDim().getDimList().stream()
                    .collect(Collectors.toMap(DimensionInfo::getShortNumber, d -> d, (a, b) -> a));
            for (String item : expression.split(",")) {
                // Each item's short number is looked up in the model. Items of dimensions the
                // model lacks add no column, and each column is numbered by the dimension's full
                // number.
                DimensionInfo dim = dims.get(DatasetExpressionHelper.splitDimAndMemb(item.trim())[0]);
                if (dim != null) {
                    columns.add(column(dim.getNumber(), dim.getName(), FidmDataTypeEnum.LCD.getType(), dim.getNumber()));
                }
            }
        }
        // FMONEY is appended last for every non-EMR, non-table source, and addTransformRow may
        // take it out again.
        columns.add(column(CalculateStrategy.FMONEY, ResManager.loadKDString("金额", "DatasetUtil_2", "epm-far-business"),
                FidmDataTypeEnum.DM.getType(), null));
        if (withTransform && StringUtils.isNotBlank(dto.getDimNum())) {
            // The names are passed empty, so member columns are named by their member numbers.
            addTransformRow(dto.getDimNum(), dto.getMemberNum(), dto.getDataSrcId(), columns, Collections.emptyMap(), dto.getEbDataset());
        }
        return columns;
    }

    /**
     * Turns the column dimension (dimNum) into value columns: FMONEY gives way to a column
     * "dimNum='member'" per member of memNum (see getMemberNumbers), named by names (else the member).
     */
    public static void addTransformRow(String dimNum, String memNum, Long modelId, List<Map<String, Object>> columns,
                                       Map<Object, Object> names, String ebDataset) {
        // Without both a dimension and members nothing changes, and FMONEY stays.
        if (StringUtils.isBlank(dimNum) || StringUtils.isBlank(memNum)) {
            return;
        }
        // For example, dimNum "Account" with memNum "A1,A2" removes FMONEY and adds "Account='A1'"
        // and "Account='A2'", typed DM with source "Account".
        columns.removeIf(c -> CalculateStrategy.FMONEY.equals(c.get("number")));
        for (String member : getMemberNumbers(memNum)) {
            Object name = names.get(member);
            columns.add(column(dimNum + "='" + member + "'", name == null ? member : name.toString(), FidmDataTypeEnum.DM.getType(), dimNum));
        }
    }

    /**
     * A current member ("$Cur", "$Cur-1", "{$Cur.IChild}") of a dimension (short number) of the
     * source model with the member picked for it: moved by the offset among the dimension's members
     * in number order, or with the scope kept; braced when the given member was.
     */
    public static String replaceCurOffsetAndRange(Long modelId, String modelType, String shortNumber, String member,
                                                  String pickedNumber, String ebDataset, boolean keepBraces) {
        // A blank picked member leaves the member text unchanged.
        if (StringUtils.isBlank(pickedNumber)) {
            return member;
        }
        // Braces count only when both ends have them; the inner text is split on ";" and each part
        // is handled on its own.
        boolean braced = member.startsWith("{") && member.endsWith("}");
        List<String> parts = new ArrayList<>();
        for (String part : (braced ? member.substring(1, member.length() - 1) : member).split(";")) {
            String lower = part.toLowerCase();
            // Parts not starting with $Cur in any case, and $Curs parts, are kept as they are.
            if (!lower.startsWith("$cur") || lower.startsWith("$curs")) {
                parts.add(part);
            } else if (part.length() > 4 && part.charAt(4) == '.') {
                parts.add(pickedNumber + part.substring(4));
            } else if (part.length() > 4) {
                parts.add(offsetMember(modelId, modelType, shortNumber, pickedNumber, Integer.parseInt(part.substring(4).replace("+", ""))));
            } else {
                parts.add(pickedNumber);
            }
        }
        String joined = String.join(";", parts);
        // Braces come back only when the member had them and keepBraces is set. For example,
        // "{$Cur;$Cur-1}" with picked P gives "P;Q" without keepBraces, Q being the member before
        // P.
        return braced && keepBraces ? "{" + joined + "}" : joined;
    }

    private static String offsetMember(Long modelId, String modelType, String shortNumber, String number, int offset) {
        // The dimension is matched by exact short number; if none is found, the number is returned
        // unmoved.
        DimensionInfo dim = new ModelStrategyEx(modelId, modelType).getDim().getDimList().stream()
                .filter(d -> d.getShortNumber().equals(shortNumber)).findFirst().orElse(null);
        if (dim == null) {
            return number;
        }
        List<String> numbers = new ArrayList<>();
        // All member numbers of the dimension are queried sorted by number, so offsets move in
        // that text order, not by hierarchy.
        for (DynamicObject row : QueryServiceHelper.query(dim.getEntityName(), "number", new QFilter[]{new QFilter("dimension", "=", dim.getId())}, "number")) {
            numbers.add(row.getString("number"));
        }
        int index = numbers.indexOf(number);
        // For example, with members [A, B, C], B with -1 gives A, but with +2 it reaches index 3
        // and is refused; a number not among the members is refused too.
        if (index < 0 || index + offset < 0 || index + offset >= numbers.size()) {
            throw new KDBizException(String.format(ResManager.loadKDString("成员“%1$s”偏移%2$s后不存在。", "DatasetUtil_3", "epm-far-business"), number, offset));
        }
        return numbers.get(index + offset);
    }

    private static Map<String, Object> column(String number, String name, String type, String source) {
        // The LinkedHashMap keeps the keys in number, name, type, source order; source may be
        // null.
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("number", number);
        column.put("name", name);
        column.put("type", type);
        column.put("source", source);
        return column;
    }

    /** The members of a column dimension: a JSON array of numbers (as the management page stores them) or a comma list. */
    public static List<String> getMemberNumbers(String memNum) {
        // For example, '["A1","A2"]' and "A1, A2" both give [A1, A2]. JSON array entries are not
        // trimmed, and blank text gives an empty list.
        return StringUtils.isNotBlank(memNum) && memNum.trim().startsWith("[") ? JSON.parseArray(memNum, String.class) : split(memNum);
    }

    private static List<String> split(String text) {
        List<String> list = new ArrayList<>();
        // Blank text gives an empty list. Parts are trimmed and empty ones dropped while
        // duplicates are kept, e.g. "a, ,b,a" gives [a, b, a].
        for (String s : StringUtils.isBlank(text) ? new String[0] : text.split(",")) {
            if (!s.trim().isEmpty()) {
                list.add(s.trim());
            }
        }
        return list;
    }
}
