/*
 * Defines the "$Cur" token that the expression writer and reader share, and checks which fields
 * may carry an offset. The methods are static and independent of each other.
 */
package kd.epm.far.business.emr.dataset.expression;

import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.emr.EMRFieldHelper;
import kd.epm.far.common.common.enums.DimTypesEnum;

/**
 * The current-member variable of EMR dataset ranges: "$Cur", or "$Cur-1"/"$Cur+1" for the member
 * an offset away from it in the order of its dimension's members. Offsets apply to the fields of
 * the year and period dimensions.
 */
public class DatasetSpecialVarHelper {

    public static final String CUR = "$Cur";

    /** Whether the field of an id of the business model is one whose current member can be moved by an offset. */
    public static boolean isOffsexDimension(Long modelId, Long bizModelId, Long fieldId) {
        DimensionInfo dimension = EMRFieldHelper.getDimension(EMRFieldHelper.getFieldBean(modelId, bizModelId, fieldId, true));
        // Compares the dimension's number with the year and period type numbers, ignoring case; a
        // field with no dimension gives false.
        return dimension != null && (DimTypesEnum.YEAR.getNumber().equalsIgnoreCase(dimension.getNumber())
                || DimTypesEnum.PERIOD.getNumber().equalsIgnoreCase(dimension.getNumber()));
    }

    /** Whether a member text is the current-member variable. */
    public static boolean isCurVar(String text) {
        // Matches by prefix and ignores case, so "$cur-1" and "$CURx" both count; the reader then
        // fails on an offset such as "x".
        return text != null && text.toLowerCase().startsWith(CUR.toLowerCase());
    }

    /** The variable text of an offset: "$Cur" for 0, else "$Cur" with the signed offset. */
    public static String toVar(long offset) {
        // For example, 2 gives "$Cur+2", and -1 gives "$Cur-1" because the minus comes from the
        // number itself.
        return offset == 0 ? CUR : CUR + (offset > 0 ? "+" : "") + offset;
    }
}
