/*
 * Maps each component type code to its localized name and to the dataset types it can display;
 * getModuleByType turns a stored code back into its constant.
 */
package kd.epm.far.business.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The types of the components of the component repository (field "type" of fidm_modulerepository),
 * with the dataset types (type of fidm_dataset) a component of the type can show.
 */
public enum ModuleEnum {
    /** A single value. */
    VAR("1", "变量", "1", "2"),
    /** A table. */
    TABLE("2", "表格", "2", "3"),
    PIE("3", "饼图", "2", "3"),
    DOUGHNUT("4", "环形图", "2", "3"),
    AREA("5", "面积图", "2", "3"),
    STACKED_COLUMNAR("6", "堆积柱形图", "2", "3"),
    STACKED_BAR("7", "堆积条形图", "2", "3"),
    CLUSTERED_BAR("8", "簇状条形图", "2", "3"),
    CLUSTERED_COLUMNAR("9", "簇状柱形图", "2", "3"),
    /** A section of a report template of the consolidation product. */
    REPORT_SECTION("10", "报表片段"),
    LINE("11", "折线图", "2", "3"),
    LINE_STACKED_COLUMNAR("12", "折线堆积柱形图", "2", "3"),
    LINE_CLUSTERED_COLUMNAR("13", "折线簇状柱形图", "2", "3"),
    /** A report section taken from the budgeting product. */
    EB_REPORT_SECTION("ebreportsection", "预算报表片段");

    private final String type;
    private final String name;
    /**
     * Empty for the two report-section types, because they pass no dataset types to the varargs
     * constructor.
     */
    private final String[] datasetTypes;

    ModuleEnum(String type, String name, String... datasetTypes) {
        this.type = type;
        this.name = name;
        this.datasetTypes = datasetTypes;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        // The resource key is built from the ordinal, so inserting or reordering constants changes
        // which translation each one gets.
        return ResManager.loadKDString(name, "ModuleEnum_" + ordinal(), "epm-far-business");
    }

    public String[] getDatasetTypes() {
        // Returns the array itself, so a caller that writes into it changes it for every later
        // caller.
        return datasetTypes;
    }

    /** The component type of a type string; null when none has it. */
    public static ModuleEnum getModuleByType(String type) {
        // Codes are compared exactly; a null code matches no constant and gives null.
        for (ModuleEnum value : values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }
}
