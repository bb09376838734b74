/*
 * Lists the kinds of dataset column, each tied to a fixed integer code.
 */
package kd.epm.far.business.common.dataset.dto;

/**
 * The kinds of a dataset column (type of DatasetPropertyVo and of the column tree nodes).
 */
public enum ColumnTypeEnum {
    /** A dimension or a source field, or one of its name/number columns. */
    FIXED_COLUMN(1),
    /** A value column (FMONEY, a measure). */
    MEASURE(2),
    /** A custom property of a dimension's members. */
    ATTRIBUTE_COLUMN(3);

    /**
     * The number kept in DatasetPropertyVo.type; saved data depends on these codes and not on
     * declaration order.
     */
    private final int code;

    ColumnTypeEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
