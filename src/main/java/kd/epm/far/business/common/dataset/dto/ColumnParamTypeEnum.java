/*
 * Lists the ways a dataset column's value can be supplied when the data is read, each tied to a
 * fixed integer code.
 */
package kd.epm.far.business.common.dataset.dto;

/**
 * How a dataset column is given when the dataset is read (paramType of DatasetPropertyVo).
 */
public enum ColumnParamTypeEnum {
    /** One current member ($Cur), chosen when the data is read. */
    CUR(1),
    /** Several current members ($Curs), chosen when the data is read. */
    CURS(2),
    /** A variable of the disclosure model. */
    VARIABLE(3);

    /**
     * The number kept in paramType; saved values depend on these codes and not on declaration
     * order.
     */
    private final int code;

    ColumnParamTypeEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
