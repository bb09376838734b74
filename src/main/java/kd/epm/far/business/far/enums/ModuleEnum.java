/*
 * Pairs each designer component number with its stored type code, and getModuleByNumber maps a
 * designer number back to its constant. The type codes "table" and "dashboard" are the module
 * types that ModuleCalculate treats specially. Every other type, including the chart types, goes
 * through its per-point summing.
 */
package kd.epm.far.business.far.enums;

/**
 * The components of an analysis board: the number is the component type in the designer's JSON
 * ("type" of an item), the type the code stored in fidm_modulerepository.type.
 */
public enum ModuleEnum {
    Analysis_PAGE("analysis_page", "page"),
    Analysis_QUERY("analysis_query", "query"),
    Analysis_TABLE("analysis_table", "table"),
    Analysis_TEXT("analysis_text", "text"),
    Analysis_IMAGE("analysis_image", "image"),
    Analysis_DIVIDED_LINE("analysis_divided_line", "dividedline"),
    Analysis_DASHBOARD("analysis_dashboard", "dashboard"),
    Analysis_CHART_BAR("analysis_chart_bar", "bar"),
    Analysis_CHART_LINE("analysis_chart_line", "line"),
    Analysis_CHART_PIE("analysis_chart_pie", "pie"),
    Analysis_CHART_CHINAMAP("analysis_chart_chinamap", "chinamap");

    private final String number;
    private final String type;

    ModuleEnum(String number, String type) {
        this.number = number;
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public String getType() {
        return type;
    }

    /** The component of a designer type, or null. */
    public static ModuleEnum getModuleByNumber(String number) {
        // Matches the designer number ignoring case. A null argument or an unknown number both
        // give null.
        for (ModuleEnum module : values()) {
            if (module.number.equalsIgnoreCase(number)) {
                return module;
            }
        }
        return null;
    }
}
