package kd.epm.far.business.common.enums;

/**
 * The types of a disclosure model, by the product its data comes from (modeltype of fidm_model).
 */
public enum DisModelTypeEnum {
    /** Consolidation. */
    CM("CM"),
    /** Budgeting (EB): its data is read per EB dataset. */
    EB("EB"),
    /** EMR reporting. */
    EMR("EMR");

    private final String type;

    DisModelTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /** The type of a modeltype value; null when none has it. */
    public static DisModelTypeEnum getEnumByType(String type) {
        for (DisModelTypeEnum value : values()) {
            if (value.type.equalsIgnoreCase(type)) {
                return value;
            }
        }
        return null;
    }
}
