/*
 * Names the four roles a dimension may take in a template area; each constant carries as its value
 * the same text as its name.
 */
package kd.epm.far.business.bcm.dimension;

/**
 * The role of a dimension in a report template area. The value is the constant's name, the form
 * in which a DimInfo carries it in JSON.
 */
public enum RPTDimType {
    /** A page dimension: one member chosen for the whole area. */
    PAGE("PAGE"),
    /** A hidden dimension with a fixed member. */
    HIDDEN("HIDDEN"),
    /** A row or column dimension: its members are the cells of the area. */
    ROWCOL("ROWCOL"),
    /** Not from a template (extend-model dimensions). */
    None("None");

    private final String value;

    RPTDimType(String value) {
        this.value = value;
    }

    /**
     * Returns the same text as name().
     */
    public String getValue() {
        return value;
    }
}
