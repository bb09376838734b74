/*
 * Holds two member maps, one for linkage and one for drill-down, and neither is null after
 * construction. drill rewrites a DatasetDto's read expression so that each drilled dimension reads
 * the drilled member's range. handle filters rows that have already been read against the linkage
 * members. A handler built for one purpose has an empty map for the other, so the other method
 * then does nothing.
 */
package kd.epm.far.business.far.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.util.DatasetExpressionHelper;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.far.enums.MoudleLinkageEnum;
import kd.epm.far.common.common.enums.RangeEnum;

/**
 * Narrows the data of a component's dataset to the members another action picked: the rows to the
 * members of a linked component (dimension number to member number), the dataset's read to the
 * children of the members of the drill-down path.
 */
public class AnalysisDataHandler {

    private final MoudleLinkageEnum linkageType;
    private final Map<String, String> linkageDims;
    private final Map<String, String> drillingDims;

    /** A drill-down (or linkage) with the members of its dimensions. */
    public AnalysisDataHandler(MoudleLinkageEnum linkageType, Map<String, String> dims) {
        // The single map goes to the slot that matches the type and the other slot becomes empty;
        // a null type leaves both empty.
        this(linkageType, MoudleLinkageEnum.LINKAGE == linkageType ? dims : null, MoudleLinkageEnum.DRILLING == linkageType ? dims : null);
    }

    /** A linkage with the members of the linked component, together with those of the drill-down path. */
    public AnalysisDataHandler(MoudleLinkageEnum linkageType, Map<String, String> linkageDims, Map<String, String> drillingDims) {
        this.linkageType = linkageType;
        // Null maps become immutable empty maps, so later code needs no null checks but must never
        // put entries into them.
        this.linkageDims = linkageDims == null ? Collections.<String, String>emptyMap() : linkageDims;
        this.drillingDims = drillingDims == null ? Collections.<String, String>emptyMap() : drillingDims;
    }

    public MoudleLinkageEnum getLinkageType() {
        return linkageType;
    }

    /**
     * Puts the children of each drilled member in place of the members of its dimension (by number
     * or short number) in the expression the dataset is read by.
     */
    public void drill(DatasetDto dto) {
        // A non-blank temporary expression takes precedence over the saved one.
        String expression = StringUtils.isNotBlank(dto.getTempExpression()) ? dto.getTempExpression() : dto.getExpression();
        if (drillingDims.isEmpty() || StringUtils.isBlank(expression)) {
            return;
        }
        // The model type comes from the data source's type and id, and is used to load the model's
        // dimensions so that drill keys can be matched.
        String modelType = DisModelTypeEnum.getModelType(dto.getDataSrcType(), dto.getDataSrcId()).getType();
        List<DimensionInfo> dimList = new ModelStrategyEx(dto.getDataSrcId(), modelType).getDim().getDimList();
        // Items are separated by commas. The copy into a new ArrayList is needed because the
        // fixed-size list from Arrays.asList cannot remove or add items.
        List<String> items = new ArrayList<>(Arrays.asList(expression.split(",")));
        for (Map.Entry<String, String> drilled : drillingDims.entrySet()) {
            // A drill key matches a dimension by its number or short number, ignoring case. A key
            // with no matching dimension is skipped.
            DimensionInfo dim = dimList.stream().filter(d -> drilled.getKey().equalsIgnoreCase(d.getNumber())
                    || drilled.getKey().equalsIgnoreCase(d.getShortNumber())).findFirst().orElse(null);
            if (dim != null) {
                // Drops every item whose dimension part, after trimming, equals the short number
                // (case-sensitive). It then appends one item for the drilled member with
                // RangeEnum.VALUE_20's number as the range. Example: with one Entity item and one
                // Account item, drilling Entity leaves the Account item first and appends the new
                // Entity item after it.
                items.removeIf(item -> dim.getShortNumber().equals(DatasetExpressionHelper.splitDimAndMemb(item.trim())[0]));
                items.add(dim.getShortNumber() + "." + drilled.getValue() + "." + RangeEnum.VALUE_20.getNumber());
            }
        }
        // Sets both expressions to the result, so a later read, which prefers the temporary
        // expression, sees the drilled version.
        dto.setExpression(String.join(",", items));
        dto.setTempExpression(dto.getExpression());
    }

    /**
     * The rows whose columns hold the members of the linked component (a column named by the
     * dimension number, in any case); a result that is not rows is given back as it is.
     */
    @SuppressWarnings("unchecked")
    public Object handle(Object data) {
        Map<String, String> dims = linkageDims;
        // Data that is not a list (a single value or values by number), and any data when the
        // linkage map is empty, pass through untouched.
        if (!(data instanceof List) || dims.isEmpty()) {
            return data;
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object row : (List<Object>) data) {
            // Elements that are not maps are kept as they are rather than filtered out.
            if (!(row instanceof Map) || matches((Map<String, Object>) row, dims)) {
                rows.add((Map<String, Object>) row);
            }
        }
        return rows;
    }

    private static boolean matches(Map<String, Object> row, Map<String, String> dims) {
        for (Map.Entry<String, String> dim : dims.entrySet()) {
            for (Map.Entry<String, Object> column : row.entrySet()) {
                // A row fails only when a column matches a dimension by name (ignoring case) and
                // its value, as text, differs from the member. A row that lacks the column passes.
                // A null cell becomes the text "null".
                if (column.getKey().equalsIgnoreCase(dim.getKey()) && !Objects.equals(String.valueOf(column.getValue()), dim.getValue())) {
                    return false;
                }
            }
        }
        return true;
    }
}
