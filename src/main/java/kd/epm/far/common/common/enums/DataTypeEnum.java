/*
 * Classifies a field's data type text, treating everything except "text" as numeric.
 */
package kd.epm.far.common.common.enums;

/**
 * The data types of a field of an extend model (datatype of bcm_extendsmodel's fieldentry).
 */
public enum DataTypeEnum {
    /** A number. */
    NUMBER("number"),
    /** A text. */
    TEXT("text");

    private final String type;

    DataTypeEnum(String type) {
        this.type = type;
    }

    /** Whether a field of this data type holds numbers: any type but text (as DatasetDimService reads it). */
    public static boolean isNumber(String type) {
        // So "number", null and any unknown type all give true. Only the exact, case-sensitive
        // "text" gives false.
        return !TEXT.type.equals(type);
    }
}
