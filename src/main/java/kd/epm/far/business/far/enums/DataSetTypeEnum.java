/*
 * Fixes the codes stored for the three dataset kinds. CalculateHelper compares MULTIPLE_ROW's
 * getType() with a dataset's type to decide whether to filter rows.
 */
package kd.epm.far.business.far.enums;

/**
 * The kinds of a dataset (type of fidm_dataset).
 */
public enum DataSetTypeEnum {
    /** One value per cell, read from a source (fidm_dataset_single). */
    SINGLE_VALUED("1"),
    /** Rows read from a source (fidm_dataset_single). */
    MULTIPLE_ROW("2"),
    /** Values computed by formulas over other datasets (fidm_dataset_multivalue rows). */
    MULTIPLE_VALUED("3");

    private final String type;

    DataSetTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
