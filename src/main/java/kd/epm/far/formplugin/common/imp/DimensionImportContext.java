/*
 * Carries the settings of one dimension import: the model and dimension being imported, the target
 * entity, the import type, the calling app id, whether the user manages the model, and two maps
 * kept by reference from the caller. Only the constructor sets these fields. The app checks
 * compare the stored app id with ApplicationTypeEnum app numbers.
 */
package kd.epm.far.formplugin.common.imp;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;

public class DimensionImportContext {
    protected final boolean isModelManager;
    private final ImportOperateType importType;
    private final DynamicObject importModel;
    private final String entityName;
    private final DynamicObject importDimension;
    private final Map<String, String> newMembNums;
    private final Map<String, Set<String>> ebMembPermInfo;

    private String appId;

    public DimensionImportContext(DynamicObject importModel, DynamicObject importDimension, String entityName, ImportOperateType importType, String appId,
                                  boolean isModelManager, Map<String, String> newMembNums, Map<String, Set<String>> ebMembPermInfo) {
        this.importModel = importModel;
        this.importDimension = importDimension;
        this.entityName = entityName;
        this.importType = importType;
        this.appId = appId;
        this.isModelManager = isModelManager;
        this.newMembNums = newMembNums;
        this.ebMembPermInfo = ebMembPermInfo;
    }

    public ImportOperateType getImportType() {
        return importType;
    }

    public DynamicObject getImportModel() {
        return importModel;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject getImportDimension() {
        return importDimension;
    }

    public boolean isEPMapp() {
        // True when ApplicationTypeEnum.isEBOrBGMDOrBGBDOrBGMByApp accepts the stored app id; the
        // checks below instead compare against a single app number each.
        return ApplicationTypeEnum.isEBOrBGMDOrBGBDOrBGMByApp(this.appId);
    }

    public boolean isBGMD() {
        return ApplicationTypeEnum.BGMD.appnum.equals(this.appId);
    }

    public boolean isCM() {
        return ApplicationTypeEnum.CM.appnum.equals(this.appId);
    }

    public boolean isRpt() {
        return ApplicationTypeEnum.RPT.appnum.equals(this.appId);
    }

    public boolean isModelManager() {
        return isModelManager;
    }

    public Map<String, String> getNewMembNums() {
        return newMembNums;
    }

    public Map<String, Set<String>> getEbMembPermInfo() {
        return ebMembPermInfo;
    }

    public String getAppId() {
        return appId;
    }
}
