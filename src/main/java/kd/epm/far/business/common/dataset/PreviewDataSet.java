/*
 * Previews or computes a saved dataset with the members given for its parameters. getResult first
 * looks for multi-valued records of the dataset. If there are any, each one is computed with type
 * "1" and the source of its single record, and the results come back by number; otherwise the
 * dataset itself is computed, capped at 100 rows when previewing. calculate applies the parameters
 * and asks DatasetUtil for the result, and subclasses override it to act on each dto first.
 * applyParams, shared with DataJointDataSet, filters metadata columns or rewrites the expression
 * items that hold $Cur.
 */
package kd.epm.far.business.common.dataset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.dataset.calculate.base.AbsDataSet;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetFilterVo;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.dataset.util.DatasetExpressionHelper;
import kd.epm.far.business.common.dataset.util.DatasetSpecialVarHelper;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.common.enums.DisModelTypeEnum;

/**
 * The preview of a saved dataset with the members the user gave for its parameters: the members
 * of its $Cur/$Curs dimensions (by short number in upper case) or the values of its $Cur/$Curs
 * fields (by field number). A multi-valued dataset gives each of its values (fidm_dataset_multivalue,
 * read through its source) by number.
 */
public class PreviewDataSet extends AbsDataSet {

    /** The rows a preview shows at most. */
    private static final int PREVIEW_TOP = 100;

    private final Long datasetId;

    private final Map<String, Set<String>> params;

    private final boolean preview;

    public PreviewDataSet(Long datasetId, Map<String, Set<String>> params, boolean preview) {
        this.datasetId = datasetId;
        this.params = params;
        this.preview = preview;
    }

    /** The dataset with one member per parameter. */
    public PreviewDataSet(Long datasetId, Map<String, String> members) {
        // Each member becomes a one-member set under its upper-case key, e.g. {"entity": "E1"}
        // gives {"ENTITY": {E1}}.
        this(datasetId, toSets(members), false);
    }

    /** The dataset's value, rows or values by number. */
    public Object getResult() {
        DatasetDto dto = DatasetUtil.getSingleDataSetDto(datasetId);
        // Finding any record switches to the per-value path, on which the preview cap is never
        // applied.
        List<DynamicObject> values = QueryServiceHelper.query("fidm_dataset_multivalue", "number,single", new QFilter[]{
                new QFilter("dataset", "=", datasetId)}, "desq");
        if (!values.isEmpty()) {
            Map<String, Object> result = new HashMap<>(values.size());
            for (DynamicObject value : values) {
                // Each value asks DatasetUtil for the dataset again, then takes its type and its
                // source from its own record before calculate runs.
                DatasetDto valueDto = DatasetUtil.getSingleDataSetDto(datasetId);
                valueDto.setType("1");
                readSource(valueDto, value);
                result.put(value.getString("number"), calculate(valueDto));
            }
            return result;
        }
        // The cap applies only when previewing a dataset whose type is not "1", and it replaces a
        // top that is missing, zero or less, or above 100: top 50 stays, while top 500 becomes
        // 100.
        if (preview && !"1".equals(dto.getType()) && (dto.getTop() == null || dto.getTop() <= 0 || dto.getTop() > PREVIEW_TOP)) {
            dto.setTop(PREVIEW_TOP);
        }
        return calculate(dto);
    }

    /** The result of a dataset with the parameters' members. */
    protected Object calculate(DatasetDto dto) {
        applyParams(dto, params);
        return DatasetUtil.getResult(dto);
    }

    /** Puts the given members in place of the $Cur/$Curs members of the expression, or as filters on the fields. */
    static void applyParams(DatasetDto dto, Map<String, Set<String>> params) {
        // With no parameters, the dataset is left as it was read.
        if (params == null || params.isEmpty()) {
            return;
        }
        if (DatasetUtil.isMetadtaSrcType(dto)) {
            // For a metadata dataset, each column whose number, as it is or in upper case, has
            // members gets a single filter that replaces its earlier filters.
            DatasetDataVo data = StringUtils.isBlank(dto.getData()) ? new DatasetDataVo() : JSON.parseObject(dto.getData(), DatasetDataVo.class);
            for (DatasetPropertyVo column : data.getColumns() == null ? new ArrayList<DatasetPropertyVo>() : data.getColumns()) {
                Set<String> values = params.get(column.getNumber());
                if (values == null && column.getNumber() != null) {
                    values = params.get(column.getNumber().toUpperCase(Locale.ENGLISH));
                }
                if (values != null && !values.isEmpty()) {
                    // One member gives an "=" filter on it, and several give an "in" filter with
                    // the members joined by ";".
                    column.setFilters(Lists.newArrayList(new DatasetFilterVo(values.size() == 1 ? "=" : "in", String.join(";", values))));
                }
            }
            // The data is written back as JSON, so the new filters are carried in the dto's data.
            dto.setData(JSON.toJSONString(data));
            return;
        }
        // The temp expression wins when it is not blank, as in DataJointDataSet.
        String expression = StringUtils.isNotBlank(dto.getTempExpression()) ? dto.getTempExpression() : dto.getExpression();
        if (StringUtils.isBlank(expression)) {
            return;
        }
        String modelType = DisModelTypeEnum.getModelType(dto.getDataSrcType(), dto.getDataSrcId()).getType();
        List<String> items = new ArrayList<>();
        for (String item : expression.split(",")) {
            String[] parts = DatasetExpressionHelper.splitDimAndMemb(item.trim());
            // An item with fewer than two parts, or whose dimension has no members, is kept as it
            // is, trimmed.
            Set<String> members = parts.length < 2 ? null : params.get(parts[0].toUpperCase(Locale.ENGLISH));
            // Only members holding a $Cur variable are replaced; fixed members stay even when
            // their dimension has parameters.
            if (members == null || members.isEmpty() || !DatasetSpecialVarHelper.isContainCurVar(parts[1])) {
                items.add(item.trim());
            } else if (DatasetSpecialVarHelper.isContainCursVar(parts[1]) || members.size() > 1) {
                items.add(parts[0] + ".{" + String.join(";", members) + "}");
            } else {
                // A single member for a $Cur item goes through replaceCurOffsetAndRange with the
                // source id, the model type, the dimension, the original member text, the member
                // and the dataset's ebDataset value.
                items.add(parts[0] + "." + DatasetUtil.replaceCurOffsetAndRange(dto.getDataSrcId(), modelType, parts[0], parts[1],
                        members.iterator().next(), dto.getEbDataset(), true));
            }
        }
        dto.setExpression(String.join(",", items));
        // Both expressions carry the result, so a later read of either one sees the parameters.
        dto.setTempExpression(dto.getExpression());
    }

    /** Takes the source of the dataset from the source record (fidm_dataset_single) of one of its values. */
    private static void readSource(DatasetDto dto, DynamicObject value) {
        // The value's "single" field holds the id of its source record.
        DynamicObject single = QueryServiceHelper.queryOne("fidm_dataset_single", "datasrctype,datasrcid,expression,value,data,ebdataset",
                new QFilter[]{new QFilter("id", "=", value.getLong("single"))});
        if (single == null) {
            // A value with no source record stops the whole result with a business error that
            // names the value's number.
            throw new KDBizException(String.format(ResManager.loadKDString("数据集的值“%s”没有数据来源。", "PreviewDataSet_0", "epm-far-business"),
                    value.getString("number")));
        }
        dto.setDataSrcType(single.getString("datasrctype"));
        dto.setDataSrcId(single.getLong("datasrcid"));
        dto.setExpression(single.getString("expression"));
        dto.setTempExpression(single.getString("expression"));
        dto.setValue(single.getString("value"));
        dto.setData(single.getString("data"));
        dto.setEbDataset(single.getString("ebdataset"));
    }

    private static Map<String, Set<String>> toSets(Map<String, String> members) {
        Map<String, Set<String>> sets = new LinkedHashMap<>();
        if (members != null) {
            members.forEach((k, v) -> sets.put(k.toUpperCase(Locale.ENGLISH), Sets.newHashSet(v)));
        }
        return sets;
    }
}
