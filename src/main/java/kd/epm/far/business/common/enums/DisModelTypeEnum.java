/*
 * Names the model types by stored code and maps both modeltype values and dataset source kinds
 * onto them. getEnumByType matches a modeltype value, ignoring case. getModelType turns a
 * DataSrcTypeEnum code into the type used to read that source, and it queries fidm_model only for
 * the current model.
 */
package kd.epm.far.business.common.enums;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * The types of a disclosure model, by the product its data comes from (modeltype of fidm_model),
 * and the kinds of source a dataset reads (getModelType).
 */
public enum DisModelTypeEnum {
    /** Consolidation. */
    CM("1"),
    /** Budgeting (EB): its data is read per EB dataset. */
    EB("2"),
    /** EMR reporting. */
    EMR("EMR"),
    /** Financial reports of the consolidation product. */
    RPT("RPT"),
    /** Integration metadata (ISC schemas, vouchers). */
    METADATA("METADATA"),
    /** Integration data sources of a consolidation model. */
    BCM_ISC_METADATA("BCM_ISC_METADATA"),
    /** Uploaded CSV sources. */
    CSV("CSV");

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
            // The match ignores case, so "emr" yields EMR; a null value matches nothing and
            // returns null.
            if (value.type.equalsIgnoreCase(type)) {
                return value;
            }
        }
        return null;
    }

    /**
     * The model type a dataset source is read with: the type of its source kind; for the current
     * model, the modeltype of that fidm_model; CM for an unknown kind.
     */
    public static DisModelTypeEnum getModelType(String dataSrcType, Long dataSrcId) {
        DataSrcTypeEnum srcType = DataSrcTypeEnum.getByType(dataSrcType);
        // An unknown or null source code falls back to CM instead of failing.
        if (srcType == null) {
            return CM;
        }
        switch (srcType) {
            // All three financial report kinds read as RPT; for example, the code "RPT_TEMPLATE"
            // gives RPT.
            case RPT_MODEL:
            case RPT_TEMPLATE:
            case RPT_DIMENSION:
                return RPT;
            case EB_MODEL:
                return EB;
            case EMR_MODEL:
                return EMR;
            case ISC_METADATA:
            case EPM_VOUCHER:
                return METADATA;
            case BCM_ISC_METADATA:
                return BCM_ISC_METADATA;
            case CSV:
                return CSV;
            case CURRENT_MODEL:
                // The current model's own type decides; a null id, a missing model or an
                // unrecognized modeltype all give CM.
                DynamicObject model = dataSrcId == null ? null
                        : QueryServiceHelper.queryOne("fidm_model", "modeltype", new QFilter[]{new QFilter("id", "=", dataSrcId)});
                DisModelTypeEnum type = model == null ? null : getEnumByType(model.getString("modeltype"));
                return type == null ? CM : type;
            // MERGE_MODEL, CM_TEMPLATE, CM_TEMPLATE_NEW, the BCM dimension and extend views,
            // COMPONENT, INTEGRATED_DATA_SOURCE and MULTI_VALUE_CACULATE all land here as CM.
            default:
                return CM;
        }
    }
}
