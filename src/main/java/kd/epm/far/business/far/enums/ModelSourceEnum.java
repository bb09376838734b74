/*
 * Reuses the codes of DisModelTypeEnum instead of defining its own. Each constant's getType()
 * therefore always equals the type code of the DisModelTypeEnum constant with the same name, and
 * the two enums stay in step.
 */
package kd.epm.far.business.far.enums;

import kd.epm.far.business.common.enums.DisModelTypeEnum;

/**
 * The products a source model comes from; the codes are those of the model types
 * (DisModelTypeEnum, modeltype of fidm_model).
 */
public enum ModelSourceEnum {
    /** Consolidation. */
    CM(DisModelTypeEnum.CM.getType()),
    /** Financial reports of the consolidation product. */
    RPT(DisModelTypeEnum.RPT.getType()),
    /** Budgeting. */
    EB(DisModelTypeEnum.EB.getType()),
    /** EMR reporting. */
    EMR(DisModelTypeEnum.EMR.getType());

    private final String type;

    ModelSourceEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
