package kd.epm.far.business.common.model.adapter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.business.common.model.dto.ModelInfo;

/**
 * Reads a disclosure model (fidm_model).
 */
public class ModelAdapter {

    private final ModelInfo modelInfo;

    public ModelAdapter(Long modelId) {
        this.modelInfo = getModelInfo(modelId, false);
        if (modelInfo == null) {
            throw new IllegalArgumentException("model " + modelId + " does not exist");
        }
    }

    public ModelInfo getModelInfo() {
        return modelInfo;
    }

    /**
     * The model's info; null when no model has this id.
     */
    public static ModelInfo getModelInfo(Long modelId, boolean fromCache) {
        if (modelId == null || modelId == 0L) {
            return null;
        }
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "fidm_model");
        if (model == null) {
            return null;
        }
        ModelInfo info = new ModelInfo(modelId, model.getString("number"), model.getString("name"));
        info.setModelType(model.getString("modeltype"));
        return info;
    }
}
