package kd.epm.far.business.common.model;

import kd.epm.far.business.common.model.adapter.ModelAdapter;

/**
 * Access to a disclosure model and its parts.
 */
public class ModelStrategyEx {

    private final Long modelId;

    public ModelStrategyEx(Long modelId) {
        this.modelId = modelId;
    }

    public ModelAdapter getModel() {
        return new ModelAdapter(modelId);
    }
}
