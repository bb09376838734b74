/*
 * Loads a disclosure model row into ModelInfo and checks whether the model is disabled. The
 * constructor loads once and fails at once for a missing model, so every instance holds a model;
 * checkModel reloads the row to read its status.
 */
package kd.epm.far.business.common.model.adapter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.util.ResultInfo;

/**
 * Reads a disclosure model (fidm_model).
 */
public class ModelAdapter {

    private final ModelInfo modelInfo;

    public ModelAdapter(Long modelId) {
        // getModelInfo ignores the flag and always reads through loadSingleFromCache.
        this.modelInfo = getModelInfo(modelId, false);
        if (modelInfo == null) {
            // A null, zero or unknown id fails here with the id in the message.
            throw new KDBizException(String.format(ResManager.loadKDString("体系%s不存在。", "ModelAdapter_1", "epm-far-business"), modelId));
        }
    }

    public ModelInfo getModelInfo() {
        return modelInfo;
    }

    /**
     * The model's info; null when no model has this id.
     */
    public static ModelInfo getModelInfo(Long modelId, boolean fromCache) {
        // Null and 0 are turned away before any load.
        if (modelId == null || modelId == 0L) {
            return null;
        }
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "fidm_model");
        if (model == null) {
            return null;
        }
        // Only number, name and model type are read from the row.
        ModelInfo info = new ModelInfo(modelId, model.getString("number"), model.getString("name"));
        info.setModelType(model.getString("modeltype"));
        return info;
    }

    /**
     * Whether the model can be worked on: it fails when the model is disabled.
     */
    public ResultInfo checkModel() {
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelInfo.getModelId(), "fidm_model");
        // A missing row or a null status passes; only a status read as false fails, with the
        // model's name in the message.
        if (model != null && model.get("status") != null && !model.getBoolean("status")) {
            return ResultInfo.fail(String.format(ResManager.loadKDString("体系“%s”已禁用。", "ModelAdapter_0", "epm-far-business"),
                    model.getString("name")));
        }
        return ResultInfo.success();
    }
}
