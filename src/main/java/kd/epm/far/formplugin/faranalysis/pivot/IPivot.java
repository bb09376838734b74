/*
 * Lets a pivot plugin derive its model entity from its application type: CM maps to bcm_model and
 * every other type to fidm_model. initModelHandler writes that name into the view field named by
 * getModelTypeSign.
 */
package kd.epm.far.formplugin.faranalysis.pivot;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;

public interface IPivot {

    AbstractFormPlugin getPivotPlugin();

    String getModelTypeSign();

    ApplicationTypeEnum getAppType();

    default void initModelHandler() {
        getPivotPlugin().getView().getModel().setValue(getModelTypeSign(), getModelEntity());
    }

    default String getModelEntity() {
        ApplicationTypeEnum appType = getAppType();
        return getModelEntity(appType);
    }

    default String getModelEntity(ApplicationTypeEnum appType) {
        if (ApplicationTypeEnum.CM == appType) {
            return "bcm_model";
        }
        return "fidm_model";
    }
}
