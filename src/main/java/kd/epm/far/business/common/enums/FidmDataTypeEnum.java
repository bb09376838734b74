/*
 * Codes for the kinds of dataset columns; getMeasureList gives the codes of the columns that carry
 * values rather than dimensions or text.
 */
package kd.epm.far.business.common.enums;

import java.util.Arrays;
import java.util.List;

/**
 * The kinds of the columns a dataset gives (the "type" of the column maps of
 * DatasetUtil.getColumnsByExpression).
 */
public enum FidmDataTypeEnum {
    /** The value of the model's data (FMONEY). */
    DM("DM"),
    /** A dimension column of the source model. */
    LCD("LCD"),
    /** A base-data (member property) column of a dimension. */
    LBD("LBD"),
    /** A text field of an extend model or a source. */
    LET("LET"),
    /** A number field of an extend model. */
    LEM("LEM"),
    /** A number field of an integration source, a voucher or a CSV file. */
    REM("REM");

    public final String type;

    FidmDataTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /** The codes of the value (measure) columns. */
    public static List<String> getMeasureList() {
        // Builds a new fixed-size list on each call: callers can read or search it, but adding to
        // it throws UnsupportedOperationException.
        return Arrays.asList(DM.type, LEM.type, REM.type);
    }
}
