/*
 * Works as a single pipeline driven by calculate. It reads the raw rows from the dataset's source,
 * drops rows that fail their column filters, then shapes them into one of four results: a single
 * sum, a pivot by the members of a column dimension, group-by sums, or a projection to the visible
 * columns. It then sorts, cuts and adds the join and calculated columns. pick and readFacts fill
 * the caller's dimNumbers map (short number to dimension number), which toColumns later reads to
 * turn group-by and order-by names into row keys, so pick must run before that step. All methods
 * are static and keep no state between calls.
 */
package kd.epm.far.business.common.dataset.calculate.cal;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.bcm.BCMMsServiceHelper;
import kd.epm.far.business.bcm.dto.BcmTemplateVo;
import kd.epm.far.business.common.dataset.dto.DatasetCalculateVo;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetFilterVo;
import kd.epm.far.business.common.dataset.dto.DatasetJoinVo;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.dataset.util.DatasetExpressionHelper;
import kd.epm.far.business.common.dataset.util.DatasetMutilExpressionHelper;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.dataset.util.DatasetSpecialVarHelper;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.emr.EMRFieldHelper;
import kd.epm.far.business.emr.dataset.base.DatasetResultTypeEnum;
import kd.epm.far.business.emr.dataset.calc.DatasetCalcHelper;
import kd.epm.far.business.emr.dataset.calc.dto.DatasetCalcInput;
import kd.epm.far.business.emr.dataset.calc.dto.DatasetCalcResult;
import kd.epm.far.business.emr.dataset.edit.EMRDatasetEditHelper;
import kd.epm.far.business.emr.dto.EMRFieldDisplayInfo;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.common.common.enums.RangeEnum;
import kd.epm.far.common.common.util.LongUtil;

/**
 * Chooses how a dataset is calculated, by its source, and calculates it from the stored data:
 * <ul>
 * <li>a consolidation model (bcm_model) from its facts in bcm_fact, a budgeting or EMR model
 * (epm_model) from epm_fact (on an EB model, the rows of its EB dataset, field "dataset"): a row per
 * fact with the model, the member number of each dimension in the field of the dimension's number
 * (lower case) and the amount in fmoney; the expression picks the members of each dimension (by
 * short number), the rows give them under the dimension's number; a model's report template
 * (CM_TEMPLATE, RPT_TEMPLATE) from the facts of its model too;</li>
 * <li>a whole report template (CM_TEMPLATE_NEW) from the rows of its area for the members the
 * expression picks, with its value columns (BCMMsServiceHelper.getTemplateData);</li>
 * <li>an EMR business model by the EMR calculation (DatasetCalcHelper);</li>
 * <li>an uploaded CSV source from its rows in far_csv_entity (csvinfo, textfield, textfield1, ...),
 * an integration object (ISC), a consolidation integration source (BCM_ISC) or a voucher's data
 * model (VOUCHER, epdm_dm, by the voucher id of the dataset's data) from its rows that the
 * integration service gives (IscDataService.queryData); each column filtered by its conditions.</li>
 * </ul>
 * A model's rows are filtered by the conditions of their columns too (e.g. FMONEY &gt; 300).
 * A single-valued dataset gives the sum of its value; the others give rows, summed by the group-by
 * columns when there are any (a model's rows with a column dimension: by the other group-by or
 * dimension columns, the amounts of each chosen member in a column named by the member), ordered
 * and cut to the top count, with the join and calculated columns the management page added
 * (DatasetDto.getManageVo).
 */
public class CalculateStrategy {

    /** The amount of a model fact and the value column of a model dataset's rows. */
    public static final String FMONEY = "FMONEY";

    /** Whether the dataset reads an uploaded CSV source. */
    public static boolean checkIsCSV(DatasetDto dto) {
        // The constant is on the left of equals, so a null source type gives false.
        return DataSrcTypeEnum.CSV.getType().equals(dto.getDataSrcType());
    }

    /** The dataset's result: the value (null without data) of a single-valued dataset, else its rows. */
    @SuppressWarnings("unchecked")
    public static Object calculate(DatasetDto dto) {
        List<Map<String, Object>> rows;
        List<String> valueColumns;
        List<String> columns;
        // Only pick fills this map, so for CSV and integration sources it stays empty and
        // toColumns passes names through unchanged.
        Map<String, String> dimNumbers = new HashMap<>();
        // A blank data JSON becomes an empty DatasetDataVo, so the null checks on its columns
        // below cover that case.
        DatasetDataVo data = StringUtils.isBlank(dto.getData()) ? new DatasetDataVo() : JSON.parseObject(dto.getData(), DatasetDataVo.class);
        boolean voucher = DataSrcTypeEnum.EPM_VOUCHER.getType().equals(dto.getDataSrcType());
        if (checkIsCSV(dto) || voucher || DataSrcTypeEnum.ISC_METADATA.getType().equals(dto.getDataSrcType()) || DataSrcTypeEnum.BCM_ISC_METADATA.getType().equals(dto.getDataSrcType())) {
            // The id is chosen in order: the voucher id (voucher sources only, when valid), then
            // the dto's metadata id, then the metadata id inside data, then the dataSrcId. For
            // example, a voucher source with an invalid voucher id falls through to the metadata
            // id.
            Long objectId = voucher && LongUtil.isValidLong(dto.getVoucherId()) ? dto.getVoucherId()
                    : LongUtil.isValidLong(dto.getMetadataId()) ? dto.getMetadataId()
                    : data.getMetadata() != null && LongUtil.isValidLong(data.getMetadata().getMetadataId()) ? data.getMetadata().getMetadataId() : dto.getDataSrcId();
            rows = checkIsCSV(dto) ? readCsv(objectId, data)
                    : (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("isc", "isc", "IscDataService", "queryData", objectId);
            // The measure is null, so each filter is checked against the row key equal to its
            // column's own number.
            rows.removeIf(row -> !passes(row, data, null));
            valueColumns = split(dto.getValue());
            columns = new ArrayList<>();
            // The visible columns are the data columns minus the hidden ones, in data order; they
            // decide the fields of each row when neither a pivot nor a group-by applies.
            for (DatasetPropertyVo column : data.getColumns() == null ? Collections.<DatasetPropertyVo>emptyList() : data.getColumns()) {
                if (data.getHideColumns() == null || !data.getHideColumns().contains(column.getNumber())) {
                    columns.add(column.getNumber());
                }
            }
        } else if (DataSrcTypeEnum.CM_TEMPLATE_NEW.getType().equals(dto.getDataSrcType())) {
            Map<String, String> members = new HashMap<>();
            // Only one member per dimension is passed: the first one the member set's iterator
            // gives. Dimensions marked $All are absent from pick's map and are not passed at all.
            // The columns list is a throwaway.
            pick(dto, DisModelTypeEnum.CM.getType(), new ArrayList<>(), dimNumbers).forEach((dim, numbers) -> members.put(dim.getNumber(), numbers.iterator().next()));
            BcmTemplateVo template = BCMMsServiceHelper.getTemplateData(dto.getTemplateId(), members);
            rows = template.getRows();
            // A blank value makes every column-header key of the template a value column.
            valueColumns = split(StringUtils.isBlank(dto.getValue()) ? String.join(",", template.getColumnHeader().keySet()) : dto.getValue());
            // The row dimensions come first, followed by the value columns.
            columns = new ArrayList<>(template.getRowDims());
            columns.addAll(valueColumns);
        } else if (DataSrcTypeEnum.isModel(dto.getDataSrcType()) && LongUtil.isValidLong(dto.getDataSrcId())) {
            columns = new ArrayList<>();
            rows = readFacts(dto, columns, dimNumbers);
            // FMONEY is passed as the measure, so a filter column named "fmoney" in any case
            // applies to the FMONEY key.
            rows.removeIf(row -> !passes(row, data, FMONEY));
            valueColumns = Collections.singletonList(FMONEY);
            columns.add(FMONEY);
        } else if (DataSrcTypeEnum.EMR_MODEL.getType().equals(dto.getDataSrcType())) {
            // An EMR result is returned as the helper gives it; none of the shaping, sorting, top
            // cut or joins below apply to it.
            return calculateEmr(dto);
        } else {
            throw new KDBizException(ResManager.loadKDString("暂不支持该数据来源的取数。", "CalculateStrategy_0", "epm-far-business"));
        }
        if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(dto.getType())) {
            // Sums only the first value column over all rows that passed the filters. For example,
            // rows with FMONEY 100 and 250 give 350. The result is null when no rows remain or no
            // value column is set.
            return rows.isEmpty() || valueColumns.isEmpty() ? null : sum(rows, valueColumns.get(0));
        }
        List<String> groupBy = toColumns(split(dto.getGroupBy()), dimNumbers);
        // A pivot needs a column dimension (dimNum) and a source other than CSV; its member
        // columns come from memberNum.
        List<String> members = checkIsCSV(dto) || StringUtils.isBlank(dto.getDimNum())
                ? Collections.<String>emptyList() : DatasetUtil.getMemberNumbers(dto.getMemberNum());
        // A pivot takes precedence over a group-by. Its keys are the group-by columns, or all
        // columns when there are none, minus FMONEY and the column dimension itself, so each
        // output row is one combination of the other dimensions.
        if (!members.isEmpty()) {
            List<String> keys = new ArrayList<>(groupBy.isEmpty() ? columns : groupBy);
            keys.remove(FMONEY);
            keys.remove(dto.getDimNum());
            rows = transform(rows, keys, dto.getDimNum(), members);
        } else if (!groupBy.isEmpty()) {
            rows = group(rows, groupBy, valueColumns);
        } else {
            // The projection builds fresh maps holding only the visible columns, in their order; a
            // missing field becomes null. The later joins and calculated columns therefore write
            // to these maps and not to the rows that were read.
            List<Map<String, Object>> shown = new ArrayList<>(rows.size());
            for (Map<String, Object> row : rows) {
                Map<String, Object> map = new LinkedHashMap<>();
                columns.forEach(c -> map.put(c, row.get(c)));
                shown.add(map);
            }
            rows = shown;
        }
        List<String> orderBy = toColumns(split(dto.getOrderBy()), dimNumbers);
        if (!orderBy.isEmpty()) {
            Comparator<Map<String, Object>> comparator = null;
            // The comparators are chained, so the first order-by column is primary and the later
            // ones break ties.
            for (String column : orderBy) {
                Comparator<Map<String, Object>> next = (a, b) -> compare(a.get(column), b.get(column));
                comparator = comparator == null ? next : comparator.thenComparing(next);
            }
            // "desc" (any case) or "0" reverses the whole chain; any other value sorts ascending.
            rows.sort("desc".equalsIgnoreCase(dto.getAsc()) || "0".equals(dto.getAsc()) ? comparator.reversed() : comparator);
        }
        // The cut happens after sorting, so it keeps the first top rows in that order. A null or
        // non-positive top keeps every row.
        if (dto.getTop() != null && dto.getTop() > 0 && rows.size() > dto.getTop()) {
            // The result is copied so that the rows are no longer a subList view of the longer
            // list.
            rows = new ArrayList<>(rows.subList(0, dto.getTop()));
        }
        if (dto.getManageVo() != null) {
            join(dto, rows);
            // The joins run first, and the calculated columns run in seq order. Because each
            // result is put into the row before the next expression reads that row, a later column
            // can use the join fields or an earlier calculated column by its number.
            for (DatasetCalculateVo calculate : sorted(dto.getManageVo().getCalculateVos(), DatasetCalculateVo::getSeq)) {
                for (Map<String, Object> row : rows) {
                    row.put(calculate.getNumber(), evaluate(calculate.getExpression(), row));
                }
            }
        }
        return rows;
    }

    /**
     * An EMR dataset's result from its business model (DatasetCalcHelper), its fields' current
     * members those its expression gives them ("field.{m1;m2}", $Cur resolved by the caller).
     */
    private static Object calculateEmr(DatasetDto dto) {
        DatasetCalcInput input = new DatasetCalcInput();
        input.setDmModelId(dto.getDiscmodelId());
        input.setDatasetId(dto.getId());
        // The resolved expression is preferred; the stored template expression is used when it is
        // blank.
        String expression = StringUtils.isNotBlank(dto.getExpression()) ? dto.getExpression() : dto.getTempExpression();
        for (String item : StringUtils.isBlank(expression) ? new String[0] : expression.split(",")) {
            String[] parts = DatasetExpressionHelper.splitDimAndMemb(item.trim());
            // Items without a member part are skipped. So is an item whose field name is not found
            // in the source and business model; this happens silently, with no error.
            EMRFieldDisplayInfo field = parts.length < 2 ? null : EMRFieldHelper.getFieldBeanByNumber(dto.getDataSrcId(), dto.getBizModelId(), parts[0]);
            if (field != null) {
                // The braces are stripped and the members are split by ";". Members containing
                // $Cur are dropped, so a field whose only member is $Cur gets an empty list.
                input.getMemberListMap().put(field.getId(), Arrays.stream(parts[1].replaceAll("[{}]", "").split(";"))
                        .filter(number -> !DatasetSpecialVarHelper.isContainCurVar(number)).map(number -> {
                            DimMemberInfo member = new DimMemberInfo();
                            member.setNumber(number);
                            return member;
                        }).collect(Collectors.toList()));
            }
        }
        // A saved dataset (valid id) is calculated by its id. An unsaved one is calculated on the
        // model built from the dto.
        DatasetCalcResult result = LongUtil.isValidLong(dto.getId()) ? DatasetCalcHelper.getResult(input)
                : DatasetCalcHelper.calculate(EMRDatasetEditHelper.getModel(dto), input);
        // An error result becomes an exception whose message is the result's data as text.
        if (DatasetResultTypeEnum.Error.getType().equalsIgnoreCase(result.getResultType())) {
            throw new KDBizException(String.valueOf(result.getData()));
        }
        return result.getData();
    }

    /**
     * The columns of the rows for the given ones: a dimension's short number gives its number, a
     * column dimension's member column ("dimNum='member'") the member.
     */
    private static List<String> toColumns(List<String> given, Map<String, String> dimNumbers) {
        // Example: "ACCOUNT='1001'" gives "1001", and a short number such as "ENT" gives its
        // dimension number when it is known, otherwise it stays as given.
        return given.stream().map(c -> c.contains("=") ? c.split("=")[1].replace("'", "") : dimNumbers.getOrDefault(c, c))
                .collect(Collectors.toList());
    }

    /**
     * The rows turned by the column dimension dimNum: a row per value of the key columns, with a
     * column per member (its number) holding the sum of the member's FMONEY (null without any);
     * the rows of other members are left out.
     */
    private static List<Map<String, Object>> transform(List<Map<String, Object>> rows, List<String> keys, String dimNum, List<String> members) {
        // Groups are keyed by the list of key values and keep the order in which they were first
        // seen.
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            Object member = row.get(dimNum);
            if (member == null || !members.contains(member.toString())) {
                continue;
            }
            Map<String, Object> group = groups.computeIfAbsent(keys.stream().map(row::get).collect(Collectors.toList()), key -> {
                Map<String, Object> map = new LinkedHashMap<>();
                keys.forEach(c -> map.put(c, row.get(c)));
                // Every member column is seeded with null, so all output rows share the same
                // columns in member order.
                members.forEach(m -> map.put(m, null));
                return map;
            });
            Object sum = group.get(member.toString());
            // Example: with members [A, B], the rows (E1, A, 10), (E1, A, 5) and (E1, B, 3) give
            // one row {E1, A=15, B=3}. A null FMONEY counts as zero through toDecimal.
            group.put(member.toString(), sum == null ? toDecimal(row.get(FMONEY)) : toDecimal(sum).add(toDecimal(row.get(FMONEY))));
        }
        return new ArrayList<>(groups.values());
    }

    /**
     * Sorts a copy, so the manage vo's own list keeps its order. The sort is stable, so entries
     * with equal seq stay in list order.
     */
    private static <T> List<T> sorted(List<T> list, java.util.function.ToIntFunction<T> seq) {
        List<T> copy = new ArrayList<>(list);
        copy.sort(Comparator.comparingInt(seq));
        return copy;
    }

    /**
     * Adds to each row the fields a join selects ("entity.field") of the join entity's row whose
     * field onField holds the row's value of the join column (of the dataset's model when the
     * entity has one); nothing when there is no such row.
     */
    private static void join(DatasetDto dto, List<Map<String, Object>> rows) {
        for (DatasetJoinVo join : sorted(dto.getManageVo().getJoinVos(), DatasetJoinVo::getSeq)) {
            // The selectFields list is preferred; the comma-separated selectFieldStr is used when
            // that list is empty or null.
            List<String> fields = new ArrayList<>(join.getSelectFields() != null && !join.getSelectFields().isEmpty()
                    ? join.getSelectFields() : split(join.getSelectFieldStr()));
            // The rows are limited to the dataset's model only when the dataset reads a model with
            // a valid id and the join entity has a "model" field. Otherwise the filter is null.
            QFilter filter = DataSrcTypeEnum.isModel(dto.getDataSrcType()) && LongUtil.isValidLong(dto.getDataSrcId())
                    && DatasetUtil.getEntityType(join.getEntityName()).getAllFields().containsKey("model")
                    ? new QFilter("model", "=", dto.getDataSrcId()) : null;
            Map<String, DynamicObject> byKey = new HashMap<>();
            for (DynamicObject entity : QueryServiceHelper.query(join.getEntityName(), join.getOnField() + "," + String.join(",", fields),
                    new QFilter[]{filter})) {
                // The first entity row for each onField value wins; later duplicates are ignored.
                byKey.putIfAbsent(entity.getString(join.getOnField()), entity);
            }
            for (Map<String, Object> row : rows) {
                Object key = row.get(join.getJoinNumber());
                // The lookup uses the text of the row's join column. Each selected field is
                // written as "entity.field", and is null when nothing matches, so every row gets
                // the same keys.
                DynamicObject entity = key == null ? null : byKey.get(key.toString());
                for (String field : fields) {
                    row.put(join.getEntityName() + "." + field, entity == null ? null : entity.get(field));
                }
            }
        }
    }

    /**
     * The value of a calculated column's expression (see DatasetMutilExpressionHelper: + - * / and
     * brackets on numbers and the row's value columns); null when it divides by zero.
     */
    static BigDecimal evaluate(String expression, Map<String, Object> row) {
        Matcher matcher = DatasetMutilExpressionHelper.TOKEN.matcher(expression);
        List<String> tokens = new ArrayList<>();
        while (matcher.find()) {
            tokens.add(matcher.group(1));
        }
        // The cursor is kept in an array so that the recursive sumOf, productOf and operandOf
        // calls share and advance it.
        int[] position = {0};
        try {
            // The three methods form a precedence parser: sumOf handles + and -, productOf handles
            // * and /, and operandOf handles unary minus, brackets, numbers and column names.
            // Example: "A+B*2" with A=1 and B=3 gives 1 + 6 = 7.
            return sumOf(tokens, position, row);
        } catch (ArithmeticException e) {
            // Dividing by zero raises ArithmeticException. A non-numeric column value raises
            // KDBizException from toDecimal instead, which is not caught here.
            return null;
        }
    }

    private static BigDecimal sumOf(List<String> tokens, int[] position, Map<String, Object> row) {
        BigDecimal value = productOf(tokens, position, row);
        while (position[0] < tokens.size() && ("+".equals(tokens.get(position[0])) || "-".equals(tokens.get(position[0])))) {
            boolean plus = "+".equals(tokens.get(position[0]++));
            BigDecimal next = productOf(tokens, position, row);
            value = plus ? value.add(next) : value.subtract(next);
        }
        return value;
    }

    private static BigDecimal productOf(List<String> tokens, int[] position, Map<String, Object> row) {
        BigDecimal value = operandOf(tokens, position, row);
        while (position[0] < tokens.size() && ("*".equals(tokens.get(position[0])) || "/".equals(tokens.get(position[0])))) {
            boolean times = "*".equals(tokens.get(position[0]++));
            BigDecimal next = operandOf(tokens, position, row);
            // Division is rounded to the 16 digits of DECIMAL64, e.g. 1/3 gives
            // 0.3333333333333333.
            value = times ? value.multiply(next) : value.divide(next, MathContext.DECIMAL64);
        }
        return value;
    }

    private static BigDecimal operandOf(List<String> tokens, int[] position, Map<String, Object> row) {
        String token = tokens.get(position[0]++);
        if ("-".equals(token)) {
            return operandOf(tokens, position, row).negate();
        }
        if ("(".equals(token)) {
            BigDecimal value = sumOf(tokens, position, row);
            // Steps over the token that closes the bracket.
            position[0]++;
            return value;
        }
        // A token starting with a digit is a literal. Any other token is a row column read through
        // toDecimal, so a missing column counts as zero.
        return Character.isDigit(token.charAt(0)) ? new BigDecimal(token) : toDecimal(row.get(token));
    }

    /**
     * The facts the expression picks, each as dimension number to member number plus FMONEY; fills
     * the dimension columns and the number of each dimension by its short number.
     */
    private static List<Map<String, Object>> readFacts(DatasetDto dto, List<String> columns, Map<String, String> dimNumbers) {
        String modelType = DisModelTypeEnum.getModelType(dto.getDataSrcType(), dto.getDataSrcId()).getType();
        Map<DimensionInfo, Set<String>> picked = pick(dto, modelType, columns, dimNumbers);
        // Consolidation form ids (bcm_model, bcm_templateentity) read bcm_fact; every other model
        // reads epm_fact.
        String factEntity = Arrays.asList("bcm_model", "bcm_templateentity").contains(DataSrcTypeEnum.getByType(dto.getDataSrcType()).getFormId()) ? "bcm_fact" : "epm_fact";
        // The EB dataset filter applies only to an EB model with a dataset set; otherwise the
        // filter is null.
        QFilter datasetFilter = DisModelTypeEnum.EB.getType().equals(modelType) && StringUtils.isNotBlank(dto.getEbDataset())
                ? new QFilter("dataset", "=", dto.getEbDataset()) : null;
        List<Map<String, Object>> rows = new ArrayList<>();
        // Every dimension of the model is selected (lower-cased), not just the ones the expression
        // names.
        String select = dimNumbers.values().stream().map(String::toLowerCase).collect(Collectors.joining(",")) + ",fmoney";
        for (DynamicObject fact : BusinessDataServiceHelper.load(factEntity, select, new QFilter[]{new QFilter("model", "=", dto.getDataSrcId()), datasetFilter})) {
            // Members are filtered in memory: a fact is kept when its value for each picked
            // dimension is in that dimension's set. Dimensions with $All, or not in the
            // expression, are unconstrained, so an empty map keeps every fact of the model.
            boolean match = picked.entrySet().stream().allMatch(e -> e.getValue().contains(fact.getString(e.getKey().getNumber().toLowerCase())));
            if (match) {
                Map<String, Object> row = new LinkedHashMap<>();
                // A row holds only the dimension columns of the expression, plus FMONEY.
                for (String number : columns) {
                    row.put(number, fact.getString(number.toLowerCase()));
                }
                row.put(FMONEY, fact.getBigDecimal("fmoney"));
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * The members the expression picks per dimension of the model (none for $All); fills the
     * dimension columns and the number of each dimension by its short number.
     */
    private static Map<DimensionInfo, Set<String>> pick(DatasetDto dto, String modelType, List<String> columns, Map<String, String> dimNumbers) {
        Map<String, DimensionInfo> dims = new HashMap<>();
        // dimNumbers receives every dimension of the model, not only the picked ones, so toColumns
        // can translate any short number.
        for (DimensionInfo dim : new ModelStrategyEx(dto.getDataSrcId(), modelType).getDim().getDimList()) {
            dims.put(dim.getShortNumber(), dim);
            dimNumbers.put(dim.getShortNumber(), dim.getNumber());
        }
        // the expression as the caller resolved it (its members picked for the variables), else the stored one with variables
        String expression = StringUtils.isNotBlank(dto.getExpression()) ? dto.getExpression() : dto.getTempExpression();
        if (LongUtil.isValidLong(dto.getId())) {
            // A saved dataset has its variables resolved by its id.
            expression = DatasetServiceHelper.variableResolveOf(expression, dto.getId());
        }
        Map<DimensionInfo, Set<String>> picked = new LinkedHashMap<>();
        for (String item : StringUtils.isBlank(expression) ? new String[0] : expression.split(",")) {
            String[] parts = DatasetExpressionHelper.splitDimAndMemb(item.trim());
            // Items without a member part are skipped and add no column.
            if (parts.length < 2) {
                continue;
            }
            DimensionInfo dim = dims.get(parts[0]);
            if (dim == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("维度“%s”不存在。", "CalculateStrategy_1", "epm-far-business"), parts[0]));
            }
            // The column is added before the $All check, so an $All dimension still shows as a
            // column but puts no limit on the facts.
            columns.add(dim.getNumber());
            String members = parts[1].startsWith("{") ? parts[1].substring(1, parts[1].length() - 1) : parts[1];
            if (DatasetSpecialVarHelper.isEqualsAllVar(members)) {
                continue;
            }
            Set<String> numbers = new HashSet<>();
            for (String member : members.split(";")) {
                // A $Cur that is still unresolved at this point stops the calculation with a
                // request for the variable's value.
                if (DatasetSpecialVarHelper.isContainCurVar(member)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("请选择维度变量“%s”的值。", "CalculateStrategy_2", "epm-far-business"), parts[0]));
                }
                // The picked set is the union of each listed member's expansion by its range.
                numbers.addAll(expand(dim, member.trim()));
            }
            picked.put(dim, numbers);
        }
        return picked;
    }

    /** The member numbers a member ("100" or "100.IChild") of a dimension takes, by its range. */
    private static Set<String> expand(DimensionInfo dim, String member) {
        Set<String> numbers = new HashSet<>();
        int dot = member.lastIndexOf('.');
        // Only a suffix after the last dot that names a known range counts. An unknown suffix
        // leaves the whole text as the member number, and a leading dot (dot 0) is never split.
        RangeEnum range = dot > 0 ? RangeEnum.getRangeByNumber(member.substring(dot + 1)) : null;
        String number = range == null ? member : member.substring(0, dot);
        if (range == null || range == RangeEnum.VALUE_10) {
            numbers.add(number);
            return numbers;
        }
        // All members of the dimension are loaded once, and the tree is then walked in memory.
        List<DynamicObject> all = QueryServiceHelper.query(dim.getEntityName(), "id,number,parent",
                new QFilter[]{new QFilter("dimension", "=", dim.getId())});
        for (DynamicObject row : all) {
            if (number.equals(row.getString("number"))) {
                // VALUE_30 and VALUE_40 include the member itself. A number that matches no member
                // gives an empty set, so no fact passes readFacts for that dimension.
                if (range == RangeEnum.VALUE_30 || range == RangeEnum.VALUE_40) {
                    numbers.add(number);
                }
                addBelow(all, row.getLong("id"), range, numbers);
            }
        }
        return numbers;
    }

    private static void addBelow(List<DynamicObject> all, long parentId, RangeEnum range, Set<String> numbers) {
        for (DynamicObject row : all) {
            if (row.getLong("parent") == parentId) {
                // A leaf is a member that no loaded row has as its parent.
                boolean leaf = all.stream().noneMatch(r -> r.getLong("parent") == row.getLong("id"));
                // VALUE_60 adds only the leaves, but it still descends through the inner members
                // to reach them.
                if (range != RangeEnum.VALUE_60 || leaf) {
                    numbers.add(row.getString("number"));
                }
                // VALUE_20 and VALUE_40 stop at the direct children; every other range continues
                // through all descendants.
                if (range != RangeEnum.VALUE_20 && range != RangeEnum.VALUE_40) {
                    addBelow(all, row.getLong("id"), range, numbers);
                }
            }
        }
    }

    /** The rows of a CSV source: column number to text. */
    private static List<Map<String, Object>> readCsv(Long csvId, DatasetDataVo data) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // Without columns, only the id is selected, and each row becomes an empty map.
        String select = data.getColumns() == null ? "id" : data.getColumns().stream().map(DatasetPropertyVo::getNumber).collect(Collectors.joining(","));
        for (DynamicObject entity : BusinessDataServiceHelper.load("far_csv_entity", select, new QFilter[]{new QFilter("csvinfo", "=", csvId)})) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (DatasetPropertyVo column : data.getColumns() == null ? Collections.<DatasetPropertyVo>emptyList() : data.getColumns()) {
                // Every value is read as text; numbers are parsed later by toDecimal or compare.
                row.put(column.getNumber(), entity.getString(column.getNumber()));
            }
            rows.add(row);
        }
        return rows;
    }

    /** Whether a row passes the filters of its columns; a model's measure column (any case) is the row's measure. */
    private static boolean passes(Map<String, Object> row, DatasetDataVo data, String measure) {
        for (DatasetPropertyVo column : data.getColumns() == null ? Collections.<DatasetPropertyVo>emptyList() : data.getColumns()) {
            // When a column's number equals the measure in any case, the column is read under the
            // measure's exact key.
            String key = column.getNumber().equalsIgnoreCase(measure) ? measure : column.getNumber();
            Object value = row.get(key);
            for (DatasetFilterVo filter : column.getFilters() == null ? Collections.<DatasetFilterVo>emptyList() : column.getFilters()) {
                // All filters of all columns must hold. A column the row does not contain passes
                // its filters.
                if (row.containsKey(key) && !matches(value == null ? null : value.toString(), filter)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Whether a value passes a filter: "=", ">=", "<=", ">", "<", "like" ("%" any text) or "in" (values joined by ";"). */
    static boolean matches(String value, DatasetFilterVo filter) {
        String condition = filter.getCondition();
        // A null filter value is compared as the empty text.
        String expected = filter.getValue() == null ? "" : filter.getValue();
        // A null row value fails every condition.
        if (value == null) {
            return false;
        }
        // A null condition means equality, and an unknown condition falls through to equality as
        // well.
        switch (condition == null ? "=" : condition) {
            case "in":
                // The value must equal one of the ";"-separated parts exactly.
                return Arrays.asList(expected.split(";")).contains(value);
            case "like":
                // The whole pattern is quoted, and each % closes the quote, adds .* and reopens
                // it. For example, "10%" matches "1001". The whole value must match.
                return value.matches(("\\Q" + expected + "\\E").replace("%", "\\E.*\\Q"));
            case ">":
                // Both sides are compared as numbers when both parse, so "9" > "10" is false;
                // otherwise they are compared as text.
                return compare(value, expected) > 0;
            case ">=":
                return compare(value, expected) >= 0;
            case "<":
                return compare(value, expected) < 0;
            case "<=":
                return compare(value, expected) <= 0;
            default:
                return value.equals(expected);
        }
    }

    /**
     * Groups keep first-seen order. A group row holds only the group-by and value columns, and
     * each value column is summed from zero.
     */
    private static List<Map<String, Object>> group(List<Map<String, Object>> rows, List<String> groupBy, List<String> valueColumns) {
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            List<Object> key = groupBy.stream().map(row::get).collect(Collectors.toList());
            Map<String, Object> group = groups.get(key);
            if (group == null) {
                group = new LinkedHashMap<>();
                for (String column : groupBy) {
                    group.put(column, row.get(column));
                }
                for (String column : valueColumns) {
                    group.put(column, BigDecimal.ZERO);
                }
                groups.put(key, group);
            }
            for (String column : valueColumns) {
                // The cast holds because the seed and every add result are BigDecimal. A
                // non-numeric value raises KDBizException in toDecimal.
                group.put(column, ((BigDecimal) group.get(column)).add(toDecimal(row.get(column))));
            }
        }
        return new ArrayList<>(groups.values());
    }

    /**
     * Null or blank values count as zero; BigDecimal addition keeps the scale, e.g. 1.5 + 2 gives
     * 3.5.
     */
    private static BigDecimal sum(List<Map<String, Object>> rows, String column) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Map<String, Object> row : rows) {
            sum = sum.add(toDecimal(row.get(column)));
        }
        return sum;
    }

    /**
     * A BigDecimal is returned as it is. Null or blank becomes zero, and other values are parsed
     * from their trimmed text, e.g. " 12.50 " gives 12.50.
     */
    public static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            return value == null || value.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("“%s”不是数字。", "CalculateStrategy_3", "epm-far-business"), value));
        }
    }

    /** Numbers compare as numbers, other values as text; nulls come first. */
    public static int compare(Object a, Object b) {
        // Nulls sort first, and two nulls are equal.
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        try {
            // A numeric comparison ignores scale, so "2.0" equals "2" and "10" is after "9".
            return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
        } catch (NumberFormatException e) {
            // If either side fails to parse, both are compared as untrimmed text, e.g. "abc"
            // against "10".
            return a.toString().compareTo(b.toString());
        }
    }

    /**
     * Splits on commas, trims each part and drops empty ones, e.g. " a, ,b " gives [a, b]. Null or
     * blank text gives an empty list.
     */
    private static List<String> split(String text) {
        List<String> list = new ArrayList<>();
        for (String s : StringUtils.isBlank(text) ? new String[0] : text.split(",")) {
            if (!s.trim().isEmpty()) {
                list.add(s.trim());
            }
        }
        return list;
    }
}
