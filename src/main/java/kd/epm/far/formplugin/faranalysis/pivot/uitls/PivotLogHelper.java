/*
 * Builds operation-log parameters for pivot-table actions on a scheme or a catalog node. Each
 * overload that takes a DynamicObject reads its "number" field and delegates to the String
 * overload. The String overload picks the model's number field by application type and reads the
 * "model" value from the calling plugin's data model. It then returns an AnalysisOpLogParam whose
 * format parameters are the model number followed by the scheme or catalog number. The caller
 * still adds the operation name and result before writing the log.
 */
package kd.epm.far.formplugin.faranalysis.pivot.uitls;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogParam;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;

import kotlin.Triple;

/**
 * @Description 数据分析log工具类
 */
public class PivotLogHelper {

    public static AnalysisOpLogParam getSchemeSingleLogParam(DynamicObject dy, ApplicationTypeEnum appType, AbstractBaseDMFormPlugin view) {
        String schemeNumber = dy.getString("number");
        return getSchemeSingleLogParam(schemeNumber,appType,view);
    }

    public static AnalysisOpLogParam getSchemeSingleLogParam(String schemeNumber, ApplicationTypeEnum appType, AbstractBaseDMFormPlugin view) {
        // Only the second element of the triple, the number field name, is used here.
        Triple<String, String, String> logInfo = getLogInfo(appType);
        String numberField = logInfo.component2();
        // Expects the form's "model" field to hold a model DynamicObject, since its number is read
        // straight from it.
        DynamicObject model = (DynamicObject) view.getView().getModel().getValue("model");
        // Uses form number far_pivot_scheme; the catalog variant below differs only in using
        // far_pivotcatalog.
        return new AnalysisOpLogParam()
                .buildOpCategory(OperationCategory.PIVOT_TABLE)
                .buildFormNumber("far_pivot_scheme")
                .buildAppId(view.getView())
                .buildFormatParams(model.getString(numberField), schemeNumber);
    }

    public static AnalysisOpLogParam getCatalogTreeSingleLogParam(DynamicObject catalog, ApplicationTypeEnum appType, AbstractBaseDMFormPlugin view) {
        String catalogNumber = catalog.getString("number");
        return getCatalogTreeSingleLogParam(catalogNumber,appType,view);
    }


    public static AnalysisOpLogParam getCatalogTreeSingleLogParam(String cataLogNum, ApplicationTypeEnum appType, AbstractBaseDMFormPlugin view) {
        Triple<String, String, String> logInfo = getLogInfo(appType);
        String numberField = logInfo.component2();
        DynamicObject model = (DynamicObject) view.getView().getModel().getValue("model");

        return new AnalysisOpLogParam()
                .buildOpCategory(OperationCategory.PIVOT_TABLE)
                .buildFormNumber("far_pivotcatalog")
                .buildAppId(view.getView())
                .buildFormatParams(model.getString(numberField), cataLogNum);
    }


    /**
     * Returns (entity, number field, select fields). FAR and any type other than CM get fidm_model
     * with "number"; CM gets bcm_model with "shownumber".
     */
    private static Triple<String, String, String> getLogInfo(ApplicationTypeEnum appType) {
        String entity = "fidm_model";
        String numberField = "number";
        String selectedField = "id,number,name";
        if (ApplicationTypeEnum.FAR == appType) {
            entity = "fidm_model";
            numberField = "number";
            selectedField = "id,number,name";
        } else if (ApplicationTypeEnum.CM == appType) {
            entity = "bcm_model";
            numberField = "shownumber";
            selectedField = "id,shownumber,name";
        }
        return new Triple<>(entity, numberField, selectedField);
    }


}
