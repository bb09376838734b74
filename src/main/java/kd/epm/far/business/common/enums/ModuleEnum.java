package kd.epm.far.business.common.enums;

/**
 * The types of the components of the component repository (field "type" of fidm_modulerepository).
 */
public enum ModuleEnum {
    /** A report section taken from the budgeting product. */
    EB_REPORT_SECTION("ebreportsection");

    private final String type;

    ModuleEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
