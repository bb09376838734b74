/*
 * Routes report-design events to EMR-specific handlers when the event or model belongs to the EMR
 * model type. afterCreateNewData loads the model strategy from the given id and starts EMR
 * dimension F7 setup only for EMR models. evDimF7 parses the JSON event string and chooses a path
 * by its primaryKey: page and record F7 events go straight to the EMR handler, and all other
 * events are routed by the model type found in extendInfo. It returns true when an EMR handler was
 * invoked and false otherwise.
 */
package kd.epm.far.formplugin.disclosure.base.common;

import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.common.bean.IContext;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.ModelDisplayInfoEx;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;
import kd.epm.far.formplugin.emr.adapter.EMRTemplateDesignAdapterHelper;

public class ReportAdapterHelper {

    public static void receiveMessage(AbstractBaseFormPlugin plugin, IContext context) {

        EMRTemplateDesignAdapterHelper.receiveMessage(plugin, context);
    }

    public static void afterCreateNewData(AbstractBaseFormPlugin plugin, Long dmModelId) {

        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
        // The id passed on is read from the loaded model info rather than being dmModelId itself.
        if (DisModelTypeEnum.EMR.getType().equals(modelStrategyEx.getModel().getModelInfo().getModelType())) {
            EMRTemplateDesignAdapterHelper.evDimF7Init(plugin, modelStrategyEx.getModel().getModelInfo().getModelId());
        }
    }

    public static boolean evDimF7(AbstractBaseFormPlugin plugin, Long dmModelId, String eventArgs) {

        JSONObject request = DisclosureJsonHelper.convert(eventArgs);
        if (request == null) {
            return false;
        }
        String primaryKey = DisclosureJsonHelper.getValue(request, "primaryKey", "");
        // A missing primaryKey becomes "", which matches neither marker and takes the extendInfo
        // branch.
        if ( primaryKey.contains("ReportSectionEMRPageF7")
                || primaryKey.contains("ReportSectionEMRRecordF7")) {

            // This path returns true without checking the model type.
            EMRTemplateDesignAdapterHelper.evDimF7(plugin, dmModelId, request);

        } else {

            // If extendInfo cannot be converted to the display-info type, the event is declined
            // with false.
            ModelDisplayInfoEx modelDisplayInfoEx = DisclosureJsonHelper.convert(request.getJSONObject("extendInfo"), ModelDisplayInfoEx.class);
            if (modelDisplayInfoEx == null) {
                return false;
            }
            String modelType = modelDisplayInfoEx.getModelDisplayInfo().getModeltype();
            if ( DisModelTypeEnum.EMR.getType().equals(modelType) ) {

                EMRTemplateDesignAdapterHelper.evFieldF7(plugin, modelDisplayInfoEx, request);

            } else {

                // A non-EMR model type gets no handler, so false tells the caller the event was
                // not handled.
                return false;
            }
            
        }

        return true;
    }

}
