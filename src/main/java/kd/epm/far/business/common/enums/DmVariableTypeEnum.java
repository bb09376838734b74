/*
 * Codes of the value types a disclosure variable can hold; getIndex gives the code to compare with
 * the stored valuetype.
 */
package kd.epm.far.business.common.enums;

/**
 * The value types of a disclosure variable (valuetype of fidm_disc_variable); the same codes as
 * VariableTypeEnum.
 */
public enum DmVariableTypeEnum {
    /** A text. */
    TEXT("1"),
    /** A number. */
    NUMBER("2"),
    /** A member of a dimension (disc_dim). */
    DIM("3");

    /**
     * The stored code is a digit string, not a number.
     */
    private final String index;

    DmVariableTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
