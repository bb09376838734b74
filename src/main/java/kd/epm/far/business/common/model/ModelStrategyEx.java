/*
 * Hands out adapters over one disclosure model id: the model itself, its dimensions, its member
 * pickers and its members. Each getter builds a fresh adapter, and nothing is kept between calls.
 */
package kd.epm.far.business.common.model;

import kd.epm.far.business.common.model.adapter.DimMemberAdapter;
import kd.epm.far.business.common.model.adapter.DimensionAdapter;
import kd.epm.far.business.common.model.adapter.DimensionF7Adapter;
import kd.epm.far.business.common.model.adapter.ModelAdapter;

/**
 * Access to a disclosure model and its parts.
 */
public class ModelStrategyEx {

    private final Long modelId;
    /**
     * Null unless the two-argument constructor set it; getDim then reads the type from the model
     * row.
     */
    private String modelType;

    public ModelStrategyEx(Long modelId) {
        this.modelId = modelId;
    }

    /** A model of a type (modeltype of fidm_model): its dimensions are read from that type's product. */
    public ModelStrategyEx(Long modelId, String modelType) {
        this.modelId = modelId;
        this.modelType = modelType;
    }

    public ModelAdapter getModel() {
        // ModelAdapter loads the model and throws when it does not exist, so this fails for an
        // unknown id.
        return new ModelAdapter(modelId);
    }

    public DimensionAdapter getDim() {
        // Without a known type, every call loads the model once more to learn it.
        return new DimensionAdapter(modelId, modelType != null ? modelType : getModel().getModelInfo().getModelType());
    }

    public DimensionF7Adapter getDimensionF7() {
        return new DimensionF7Adapter(modelId);
    }

    public DimMemberAdapter getDimMember() {
        // The member adapter receives getDim as a supplier, so the dimension adapter, and any
        // model load it needs, is built only when a member lookup asks for it, and anew each time.
        return new DimMemberAdapter(this::getDim);
    }
}
