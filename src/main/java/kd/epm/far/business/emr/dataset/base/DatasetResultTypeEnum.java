/*
 * Each constant carries the lower-case key that getType returns.
 */
package kd.epm.far.business.emr.dataset.base;

/**
 * The kinds of an EMR dataset's result: rows (a list of column number to value), a text, an amount,
 * or an error message.
 */
public enum DatasetResultTypeEnum {
    List("list"),
    String("string"),
    BigDecimal("bigdecimal"),
    Error("error");

    /**
     * Written as java.lang.String so the type reads plainly next to the constant named String.
     */
    private final java.lang.String type;

    DatasetResultTypeEnum(java.lang.String type) {
        this.type = type;
    }

    public java.lang.String getType() {
        return type;
    }
}
