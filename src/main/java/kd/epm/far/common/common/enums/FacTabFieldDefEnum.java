/*
 * Names the value columns of the fact tables so that queries refer to them through a constant. At
 * present it holds only the amount column, fmoney.
 */
package kd.epm.far.common.common.enums;

/**
 * The value fields of a fact table (bcm_fact, epm_fact).
 */
public enum FacTabFieldDefEnum {
    /** The amount. */
    FIELD_MONEY("fmoney");

    private final String field;

    FacTabFieldDefEnum(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }
}
