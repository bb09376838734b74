/*
 * Lists the data source kinds of a dataset with their stored code, caption and source entity.
 * getByType maps a stored code back to its constant. The static checks group codes by how a source
 * is read: through model dimensions, as a consolidation-product template, as a
 * consolidation-product model, or through the joint-search page. Captions are loaded through the
 * resource manager at call time, keyed by ordinal.
 */
package kd.epm.far.business.common.enums;

import java.util.Set;

import com.google.common.collect.Sets;

import kd.bos.dataentity.resource.ResManager;

/**
 * Where the data of a dataset comes from (datasrctype of fidm_dataset and fidm_dataset_single).
 * The model sources carry the code of their model type (DisModelTypeEnum); the form id is the
 * entity the source's records come from.
 */
public enum DataSrcTypeEnum {
    /** A consolidation model (bcm_model). */
    MERGE_MODEL("1", "合并体系", "bcm_model"),
    /** A financial report model of the consolidation product. */
    RPT_MODEL("RPT", "财务体系", "bcm_model"),
    /** A budgeting model (epm_model). */
    EB_MODEL("2", "预算体系", "epm_model"),
    /** An EMR reporting model. */
    EMR_MODEL("EMR", "管报体系", "epm_model"),
    /** The disclosure model the dataset belongs to. */
    CURRENT_MODEL("DM", "当前体系", "fidm_model"),
    /** A consolidation report template. */
    CM_TEMPLATE("CM_TEMPLATE", "合并模板", "bcm_templateentity"),
    /** A financial report template. */
    RPT_TEMPLATE("RPT_TEMPLATE", "财务模板", "bcm_templateentity"),
    /** A whole consolidation template table. */
    CM_TEMPLATE_NEW("CM_TEMPLATE_NEW", "整表模板", "bcm_templateentity"),
    /** Shown for a consolidation model source read by dimensions. */
    BCM_DIMENSION("BCM_DIMENSION", "合并维度", "bcm_model"),
    /** Shown for a consolidation model source read through an extend model. */
    BCM_EXTEND("BCM_EXTEND", "合并拓展模型", "bcm_model"),
    /** Shown for a financial report model source read by dimensions. */
    RPT_DIMENSION("RPT_DIMENSION", "财务维度", "bcm_model"),
    /** An integration data source of a consolidation model. */
    BCM_ISC_METADATA("BCM_ISC", "合并集成数据", "bcm_isdatasource"),
    /** An integration metadata schema. */
    ISC_METADATA("ISC", "集成元数据", "isc_metadata_schema"),
    /** An uploaded CSV source. */
    CSV("CSV", "CSV", "far_csv_baseinfo"),
    /** EPM vouchers. */
    EPM_VOUCHER("VOUCHER", "凭证", "epdm_dm"),
    /** A dataset made by a component. */
    COMPONENT("COMPONENT", "组件", "fidm_modulerepository"),
    /** The integrated data type of the display page: the code of DatasetModelTypeEnum.INTEGRATION. */
    INTEGRATED_DATA_SOURCE("3", "集成数据源", "bcm_isdatasource"),
    /** Shown for a multi-valued dataset. */
    MULTI_VALUE_CACULATE("MULTI", "多值计算", "fidm_dataset_multivalue");

    /**
     * The codes are all distinct, so getByType finds at most one constant; the numeric codes "1",
     * "2" and "3" sit alongside the text codes.
     */
    private final String type;
    private final String name;
    private final String formId;

    DataSrcTypeEnum(String type, String name, String formId) {
        this.type = type;
        this.name = name;
        this.formId = formId;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        // The resource key is built from the ordinal, so EB_MODEL gives "DataSrcTypeEnum_2";
        // inserting or reordering constants changes which key each caption loads, and the Chinese
        // text is passed as the default.
        return ResManager.loadKDString(name, "DataSrcTypeEnum_" + ordinal(), "epm-far-business");
    }

    public String getFormId() {
        return formId;
    }

    /** The source of a code; null when none has it. */
    public static DataSrcTypeEnum getByType(String type) {
        for (DataSrcTypeEnum value : values()) {
            // The comparison is exact and case-sensitive, and a null code matches nothing because
            // the constant's code is the receiver of equals.
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }

    /** Whether a source is read through the dimensions of a model (models and their templates). */
    public static boolean isModel(String type) {
        // An unknown or null code gives false. The model kinds, the dimension and extend views,
        // both report templates, the whole-table template and component count as model sources.
        // EMR_MODEL, the integration kinds, CSV, voucher and multi-value do not.
        DataSrcTypeEnum value = getByType(type);
        return value != null && (value == MERGE_MODEL || value == RPT_MODEL || value == EB_MODEL || value == CURRENT_MODEL
                || value == BCM_DIMENSION || value == BCM_EXTEND || value == RPT_DIMENSION || isTemplate(type)
                || value == CM_TEMPLATE_NEW || value == COMPONENT);
    }

    /** Whether a source is a report template of the consolidation product. */
    public static boolean isTemplate(String type) {
        // Covers only CM_TEMPLATE and RPT_TEMPLATE; CM_TEMPLATE_NEW is not included, which is why
        // isModel lists it separately.
        return CM_TEMPLATE.type.equals(type) || RPT_TEMPLATE.type.equals(type);
    }

    /** The codes of the sources whose model is a model of the consolidation product. */
    public static Set<String> getBcmModelType() {
        // Builds a new mutable set on each call, so a caller that changes it affects no other
        // caller.
        return Sets.newHashSet(MERGE_MODEL.type, RPT_MODEL.type, COMPONENT.type);
    }

    /** The codes of the sources whose results open in the joint-search page. */
    public static Set<String> getJoinPageTypeSet() {
        // Also returns a fresh mutable set on each call.
        return Sets.newHashSet(RPT_MODEL.type, RPT_TEMPLATE.type);
    }
}
