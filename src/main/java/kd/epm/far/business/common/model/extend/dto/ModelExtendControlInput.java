/*
 * Plain mutable carrier of what the model extension control opens with: the model and its current
 * options, plus the id of the form that embeds the control and is told of each change.
 */
package kd.epm.far.business.common.model.extend.dto;

import kd.epm.far.business.common.model.dto.ModelDisplayInfoEx;

/**
 * What the model extension control opens with: the model with its options, and the form that
 * embeds the control (it is told of each change).
 */
public class ModelExtendControlInput {

    private ModelDisplayInfoEx modelDisplayInfoEx;
    /**
     * Form id of the embedding form, used to know whom to notify.
     */
    private String sourceFormId;

    /**
     * Leaves both fields null for callers that fill them through the setters.
     */
    public ModelExtendControlInput() {
    }

    public ModelExtendControlInput(ModelDisplayInfoEx modelDisplayInfoEx, String sourceFormId) {
        this.modelDisplayInfoEx = modelDisplayInfoEx;
        this.sourceFormId = sourceFormId;
    }

    public ModelDisplayInfoEx getModelDisplayInfoEx() {
        return modelDisplayInfoEx;
    }

    public void setModelDisplayInfoEx(ModelDisplayInfoEx modelDisplayInfoEx) {
        this.modelDisplayInfoEx = modelDisplayInfoEx;
    }

    public String getSourceFormId() {
        return sourceFormId;
    }

    public void setSourceFormId(String sourceFormId) {
        this.sourceFormId = sourceFormId;
    }
}
