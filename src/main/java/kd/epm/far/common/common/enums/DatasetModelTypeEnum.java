/*
 * Lists the ways a dataset reads its source model, each with the combo value it is stored as and a
 * localized label. getByIndex turns a stored value back into its type.
 */
package kd.epm.far.common.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * How a dataset reads its source model (the "typeselect" combo of the dataset pages).
 */
public enum DatasetModelTypeEnum {
    /** By the model's dimensions. */
    DEFAULT("0", "默认"),
    /** Through an extend model. */
    EXTEND("1", "拓展模型"),
    /** Through a report template area. */
    TEMPLATE("2", "模板"),
    /** From an integration data source of the model. */
    INTEGRATION("3", "集成数据");

    private final String index;
    private final String name;

    DatasetModelTypeEnum(String index, String name) {
        this.index = index;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        // The resource key follows the declaration position, e.g. DatasetModelTypeEnum_2 for
        // TEMPLATE, so reordering the constants mixes up the translations.
        return ResManager.loadKDString(name, "DatasetModelTypeEnum_" + ordinal(), "epm-far-common");
    }

    /** The type of a combo value; null when none has it. */
    public static DatasetModelTypeEnum getByIndex(String index) {
        for (DatasetModelTypeEnum value : values()) {
            // Exact text match: "3" gives INTEGRATION, while "03", " 3" or null give null.
            if (value.index.equals(index)) {
                return value;
            }
        }
        return null;
    }
}
