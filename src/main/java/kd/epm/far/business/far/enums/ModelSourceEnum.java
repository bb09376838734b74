package kd.epm.far.business.far.enums;

/**
 * The products a source model comes from; the codes are those of the model types
 * (DisModelTypeEnum, modeltype of fidm_model).
 */
public enum ModelSourceEnum {
    /** Consolidation. */
    CM("CM"),
    /** Financial reports of the consolidation product. */
    RPT("RPT"),
    /** Budgeting. */
    EB("EB"),
    /** EMR reporting. */
    EMR("EMR");

    private final String type;

    ModelSourceEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
