/*
 * getResult loads the dataset's content and turns any KDBizException into an error result.
 * calculate does the work in three stages. First it builds a map from lower-case field number to
 * allowed member numbers, from range rows through getRowMembers and then from the rTc dimension's
 * members. Next it loads every fact of the business model and filters each one in memory. Finally
 * it sums, or groups, sorts and cuts, the rows it has taken. getRowMembers needs the input's
 * current members for any row marked with isDimVal.
 */
package kd.epm.far.business.emr.dataset.calc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.business.common.dataset.calculate.cal.CalculateStrategy;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.emr.EMRFieldHelper;
import kd.epm.far.business.emr.EMRMemberHelper;
import kd.epm.far.business.emr.dataset.base.DatasetResultTypeEnum;
import kd.epm.far.business.emr.dataset.calc.base.DatasetColumnHelper;
import kd.epm.far.business.emr.dataset.calc.dto.DatasetCalcColumnDto;
import kd.epm.far.business.emr.dataset.calc.dto.DatasetCalcInput;
import kd.epm.far.business.emr.dataset.calc.dto.DatasetCalcResult;
import kd.epm.far.business.emr.dataset.edit.EMRDatasetEditHelper;
import kd.epm.far.business.emr.dataset.edit.dto.DataRangeRowDto;
import kd.epm.far.business.emr.dataset.edit.dto.DisplayInfoDto;
import kd.epm.far.business.emr.dataset.edit.dto.EditInfoDto;
import kd.epm.far.business.emr.dataset.edit.dto.SpecialVarInfoDto;
import kd.epm.far.business.emr.dto.EMRFieldDisplayInfo;
import kd.epm.far.business.far.enums.DataSetTypeEnum;

/**
 * Calculates EMR datasets from the facts of their business model (emr_fact: bizmodel, the value of
 * each field in the column of the field's number, lower case: a member number for a dimension
 * field; the amount in fmoney). A fact is taken when, for each range row, its field's value is one
 * of the members the row picks (each by its range) or one of the current members moved by the
 * row's offsets; a row that picks none takes all. A single-valued dataset gives the sum of its
 * measure (its default value when no fact is taken); a multi-row one its rows, summed by the
 * group-by fields when it has any, ordered and cut to the top count. A failure is an error result.
 */
public class DatasetCalcHelper {

    public static DatasetCalcResult getResult(DatasetCalcInput input) {
        // Only KDBizException is caught: the missing-dataset error, a missing current member in
        // getRowMembers and any thrown by the helpers become an error result carrying the message;
        // other exceptions propagate.
        try {
            EditInfoDto editInfo = EMRDatasetEditHelper.getModel(input.getDatasetId(), true);
            if (editInfo == null) {
                throw new KDBizException(ResManager.loadKDString("数据集不存在或已被删除。", "EMR_Dataset_6", "epm-far-business"));
            }
            return calculate(editInfo, input);
        } catch (KDBizException e) {
            return new DatasetCalcResult(DatasetResultTypeEnum.Error, e.getMessage());
        }
    }

    /** The result of an EMR dataset's content (see EMRDatasetEditHelper.getModel). */
    public static DatasetCalcResult calculate(EditInfoDto editInfo, DatasetCalcInput input) {
        Long modelId = editInfo.getBaseInfo().getEmrModelId();
        Long bizModelId = editInfo.getBaseInfo().getEmrBizmodelId();
        DisplayInfoDto display = editInfo.getDisplayInfo();
        // Fields are loaded once and reused for the range rows, the select list and every result
        // row.
        List<EMRFieldDisplayInfo> fields = EMRFieldHelper.getFieldBeans(modelId, bizModelId);
        Map<String, Set<String>> picked = new LinkedHashMap<>();
        for (DataRangeRowDto row : editInfo.getDataRangeRows()) {
            // A row whose field is unknown or has no dimension resolves to a null dimension and so
            // takes all.
            Set<String> numbers = getRowMembers(row, EMRFieldHelper.getDimension(EMRFieldHelper.getFieldBean(fields, row.getFieldId())), input);
            // Only rows that restrict are put, so an empty map takes every fact; a later row on
            // the same field replaces an earlier one.
            if (numbers != null) {
                picked.put(row.getFieldNumber().toLowerCase(), numbers);
            }
        }
        // The rTc dimension's member numbers are put last, as given and without range expansion,
        // replacing any range row filter on the same field.
        if (display.getrTcDimNumber() != null && !display.getrTcMemberNumberList().isEmpty()) {
            picked.put(display.getrTcDimNumber().toLowerCase(), display.getrTcMemberNumberList().stream()
                    .map(DimMemberInfo::getNumber).collect(Collectors.toSet()));
        }
        String measure = display.getMeasure();
        // Every field plus the measure is selected, all in lower case as the fact columns are
        // read.
        String select = fields.stream().map(f -> f.getNumber().toLowerCase()).collect(Collectors.joining(",")) + "," + measure.toLowerCase();
        List<Map<String, Object>> rows = new ArrayList<>();
        // All facts of the business model are loaded; the member filter runs in memory on each
        // one.
        for (DynamicObject fact : BusinessDataServiceHelper.load("emr_fact", select, new QFilter[]{new QFilter("bizmodel", "=", bizModelId)})) {
            // Example: with {org: {A, B}, year: {Y1}}, a fact with org A and year Y1 is taken,
            // while one with org C is not.
            if (picked.entrySet().stream().allMatch(e -> e.getValue().contains(fact.getString(e.getKey())))) {
                Map<String, Object> row = new LinkedHashMap<>();
                // Result rows keep the field number in its own case, while the fact is read
                // through its lower-case column.
                fields.forEach(f -> row.put(f.getNumber(), fact.getString(f.getNumber().toLowerCase())));
                // The measure goes through CalculateStrategy.toDecimal so that the sums below can
                // cast it to BigDecimal.
                row.put(measure, CalculateStrategy.toDecimal(fact.get(measure.toLowerCase())));
                rows.add(row);
            }
        }
        if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(editInfo.getBaseInfo().getType())) {
            // The default is used only when no fact is taken and it is non-empty; it comes back as
            // a String result, not an amount.
            if (rows.isEmpty() && display.getDefvalue() != null && !display.getDefvalue().isEmpty()) {
                return new DatasetCalcResult(DatasetResultTypeEnum.String, display.getDefvalue());
            }
            // Otherwise the measures are added from zero, so no facts and no default give 0.
            return new DatasetCalcResult(DatasetResultTypeEnum.BigDecimal, rows.stream().map(r -> (BigDecimal) r.get(measure))
                    .reduce(BigDecimal.ZERO, BigDecimal::add));
        }
        // The output columns come from DatasetColumnHelper, by number; only these are copied into
        // each result row.
        List<String> columns = DatasetColumnHelper.getColumnList(editInfo).stream()
                .map(DatasetCalcColumnDto::getNumber).collect(Collectors.toList());
        List<Map<String, Object>> result = new ArrayList<>();
        Map<List<Object>, Map<String, Object>> groups = new HashMap<>();
        for (Map<String, Object> row : rows) {
            // The key lists the row's group-by values in group-by order, e.g. [A, Y1] for group-by
            // org, year.
            List<Object> key = display.getGroupbyList().stream().map(row::get).collect(Collectors.toList());
            // With no group-by fields the key is empty, the lookup is skipped and every fact
            // becomes its own result row.
            Map<String, Object> shown = key.isEmpty() ? null : groups.get(key);
            if (shown == null) {
                shown = new LinkedHashMap<>();
                for (String column : columns) {
                    // A new group copies its columns from its first fact and starts the measure at
                    // zero; columns that are not grouped keep that first fact's value.
                    shown.put(column, column.equals(measure) ? BigDecimal.ZERO : row.get(column));
                }
                result.add(shown);
                groups.put(key, shown);
            }
            // Example: grouping by org over facts (A, 10), (A, 5), (B, 3) gives (A, 15) then (B,
            // 3), in first-seen order.
            shown.put(measure, ((BigDecimal) shown.get(measure)).add((BigDecimal) row.get(measure)));
        }
        if (!display.getOrderbyList().isEmpty()) {
            Comparator<Map<String, Object>> comparator = null;
            for (String column : display.getOrderbyList()) {
                // Each order-by column breaks ties left by the previous one, compared through
                // CalculateStrategy.compare.
                Comparator<Map<String, Object>> next = (a, b) -> CalculateStrategy.compare(a.get(column), b.get(column));
                comparator = comparator == null ? next : comparator.thenComparing(next);
            }
            // desc reverses the whole chain, not only the first key; List.sort is stable, so equal
            // rows keep their group order.
            result.sort("desc".equalsIgnoreCase(display.getOrderbyType()) ? comparator.reversed() : comparator);
        }
        // A top of zero or less keeps all rows; e.g. a top of 3 over 5 rows keeps the first three
        // after sorting.
        if (display.getTop() > 0 && result.size() > display.getTop()) {
            // Copied into a new list, so the result does not hold a view of the longer list.
            result = new ArrayList<>(result.subList(0, display.getTop()));
        }
        return new DatasetCalcResult(DatasetResultTypeEnum.List, result);
    }

    /** The member numbers a range row takes; null when it takes all. */
    private static Set<String> getRowMembers(DataRangeRowDto row, DimensionInfo dimension, DatasetCalcInput input) {
        List<DimMemberInfo> members = row.getSelectedMember().getMembers();
        // && binds before ||: no dimension always takes all, while an empty pick takes all only
        // when the row is not marked isDimVal.
        if (dimension == null || members.isEmpty() && !row.isDimVal()) {
            return null;
        }
        Set<String> numbers = new HashSet<>();
        for (DimMemberInfo member : members) {
            // Each picked member is expanded by its range, and the resulting numbers are unioned.
            EMRMemberHelper.getRangeMembers(dimension, member).forEach(m -> numbers.add(m.getNumber()));
        }
        if (row.isDimVal()) {
            // Current members are looked up by the row's field id; none given is an error naming
            // the field, not a silent take-all.
            List<DimMemberInfo> current = input.getMemberListMap().get(row.getFieldId());
            if (current == null || current.isEmpty()) {
                throw new KDBizException(String.format(ResManager.loadKDString("请选择%s的当前成员。", "EMR_Dataset_14", "epm-far-business"), row.getFieldName()));
            }
            // Members ordered by number define the positions that offsets move along.
            List<String> all = EMRMemberHelper.getMembers(dimension).stream().map(DimMemberInfo::getNumber).collect(Collectors.toList());
            // No chosen offsets means a single offset of 0, the current member itself.
            List<SpecialVarInfoDto> vars = row.getSelectedVarList().isEmpty() ? Collections.singletonList(new SpecialVarInfoDto(0))
                    : row.getSelectedVarList();
            for (DimMemberInfo cur : current) {
                int index = all.indexOf(cur.getNumber());
                for (SpecialVarInfoDto var : vars) {
                    long moved = index + var.getOffset();
                    // Example: members [M1, M2, M3], current M2 at 1 with offsets -1 and +2 gives
                    // M1 only, since 3 is past the end; a current member not in the list (index
                    // -1) adds nothing.
                    if (index >= 0 && moved >= 0 && moved < all.size()) {
                        numbers.add(all.get((int) moved));
                    }
                }
            }
        }
        return numbers;
    }

}
