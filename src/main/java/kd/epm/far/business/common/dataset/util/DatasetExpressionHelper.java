/*
 * Parses dataset expressions item by item, always splitting each at its first "." into short
 * number and members. It lists the dimensions an expression uses, fills one member map with that
 * member's number, range, id and name, and refuses saved datasets that name dimensions their
 * source model lacks. The dimension sets come from ModelStrategyEx, plus the extend model's
 * dimensions when the dataset has one. Member lookups go from model number to dimension to that
 * dimension's member entity.
 */
package kd.epm.far.business.common.dataset.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.common.common.enums.RangeEnum;
import kd.epm.far.common.common.util.LongUtil;

/**
 * Reads dataset expressions: comma-separated items "SN.member" or "SN.{m1;m2}" of a dimension's
 * short number SN and its members, each member optionally followed by ".range" (a RangeEnum
 * number, e.g. "100.IChild") or a variable such as "$Cur".
 */
public class DatasetExpressionHelper {

    /** What a member map is built for. */
    public enum ExpressoinPurpose {
        /** Showing the members of a dimension: with their names and range names. */
        DIMANALYSIS
    }

    /** An item split at its first "." into short number and members; an item without "." stays whole. */
    public static String[] splitDimAndMemb(String item) {
        // Example: "ACT.100.IChild" gives "ACT" and "100.IChild", and "ACT" alone gives ["ACT"].
        int dot = item.indexOf('.');
        return dot < 0 ? new String[]{item} : new String[]{item.substring(0, dot), item.substring(dot + 1)};
    }

    /**
     * The short numbers of the model's dimensions that the expression's items name, in their order.
     * The model is read as the model type given (null: its own type).
     */
    public static List<String> getExpressionDimList(String expression, Long modelId, String modelType) {
        Set<String> dims = new ModelStrategyEx(modelId, modelType).getDim().getDimList().stream()
                .map(DimensionInfo::getShortNumber).collect(Collectors.toSet());
        List<String> list = new ArrayList<>();
        // The expression must not be null, since split on null throws NullPointerException.
        for (String item : expression.split(",")) {
            String shortNumber = splitDimAndMemb(item.trim())[0];
            // Each dimension is listed once, at its first item. Items without "." are tested as
            // whole text.
            if (dims.contains(shortNumber) && !list.contains(shortNumber)) {
                list.add(shortNumber);
            }
        }
        return list;
    }

    /**
     * Fills a map with a member of an expression ("100", "100.IChild" or a variable such as "$Cur")
     * of the dimension (dimNumber, shortNumber) of the consolidation model of a number: shortNumber,
     * dimnumber, number, range, id and dimension (the member entity) when the member exists; for
     * dimension analysis also name, label ("number name") and rangename.
     */
    public static void buildMemberMap(String shortNumber, String member, Map<String, String> map, String modelNum,
                                      String dimNumber, String purpose) {
        String number = member;
        RangeEnum range = null;
        // The last "." is used, so only the final suffix can be a range. If that suffix is not a
        // RangeEnum number, or the dot is at index 0, the whole member stays the number. Example:
        // "100.IChild" gives number 100 with that range.
        int dot = member.lastIndexOf('.');
        if (dot > 0 && RangeEnum.getRangeByNumber(member.substring(dot + 1)) != null) {
            number = member.substring(0, dot);
            range = RangeEnum.getRangeByNumber(member.substring(dot + 1));
        }
        map.put("shortNumber", shortNumber);
        map.put("dimnumber", dimNumber);
        map.put("number", number);
        map.put("range", range == null ? "" : range.getNumber());
        // The name falls back to the number when no member row is found.
        String name = number;
        DynamicObject dim = findDim(modelNum, dimNumber);
        // The member is looked up in the dimension's own member entity, by that dimension's id and
        // the number without its range.
        DynamicObject row = dim == null ? null : QueryServiceHelper.queryOne(dim.getString("membermodel"), "id,name", new QFilter[]{
                new QFilter("dimension", "=", dim.getLong("id")), new QFilter("number", "=", number)});
        // Without a matching member, the map has no id or dimension key, and its name is the
        // number.
        if (row != null) {
            map.put("id", row.getString("id"));
            map.put("dimension", dim.getString("membermodel"));
            name = row.getString("name");
        }
        // Compared as text against the enum name, so a null or unknown purpose fills no name,
        // label or rangename.
        if (ExpressoinPurpose.DIMANALYSIS.toString().equals(purpose)) {
            map.put("name", name);
            map.put("label", number + " " + name);
            map.put("rangename", range == null ? "" : range.getName());
        }
    }

    /** The dimension (id, membermodel) of a number of the consolidation model of a number; null when none. */
    private static DynamicObject findDim(String modelNum, String dimNumber) {
        // With no consolidation model of that number, null is returned without reading dimensions.
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter[]{new QFilter("number", "=", modelNum)});
        return model == null ? null : QueryServiceHelper.queryOne("bcm_dimension", "id,membermodel", new QFilter[]{
                new QFilter("model", "=", model.getLong("id")), new QFilter("number", "=", dimNumber)});
    }

    /** The numbers of the member ranges (RangeEnum) an expression member may name after ".". */
    public static final Set<String> RANGE_NUMBER_SET = Collections.unmodifiableSet(
            Arrays.stream(RangeEnum.values()).map(RangeEnum::getNumber).collect(Collectors.toSet()));

    /**
     * Refuses a saved dataset of the model whose expression names a dimension its source model
     * does not have.
     */
    public static void checkExpression(long modelId, long datasetId) {
        // Reads the saved dataset by id. The modelId argument does not take part in the check.
        DatasetDto dto = DatasetUtil.getSingleDataSetDto(datasetId);
        // Datasets without an expression, with a source that is not a model, or with a source id
        // that LongUtil.isValidLong rejects, pass without any check.
        if (StringUtils.isBlank(dto.getExpression()) || !DataSrcTypeEnum.isModel(dto.getDataSrcType())
                || !LongUtil.isValidLong(dto.getDataSrcId())) {
            return;
        }
        String modelType = DisModelTypeEnum.getModelType(dto.getDataSrcType(), dto.getDataSrcId()).getType();
        Set<String> dims = new ModelStrategyEx(dto.getDataSrcId(), modelType).getDim().getDimList().stream()
                .map(DimensionInfo::getShortNumber).collect(Collectors.toSet());
        if (LongUtil.isValidLong(dto.getExtendsModelId())) {
            dims.addAll(DatasetCheckUtil.getExtendsDims(dto.getExtendsModelId()));
        }
        for (String item : dto.getExpression().split(",")) {
            String[] parts = splitDimAndMemb(item.trim());
            // Only items with a "." are checked. Example: with source dimensions ENT and ACT,
            // "ENT.100,XYZ.1" fails with XYZ, while "XYZ" without a dot passes.
            if (parts.length > 1 && !dims.contains(parts[0])) {
                throw new KDBizException(String.format(ResManager.loadKDString("数据集表达式中的维度“%s”不存在。",
                        "DatasetExpressionHelper_0", "epm-far-business"), parts[0]));
            }
        }
    }
}
