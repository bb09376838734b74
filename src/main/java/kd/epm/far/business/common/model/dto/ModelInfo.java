/*
 * Serializable identity of a disclosure model: id, number and name, plus an optional type that is
 * set separately from construction.
 */
package kd.epm.far.business.common.model.dto;

import java.io.Serializable;

/**
 * A disclosure model: its id, number and name.
 */
public class ModelInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelId;
    private String number;
    private String name;
    /**
     * Not set by the constructor; stays null until setModelType is called.
     */
    private String modelType;

    /**
     * getModelId and getId both return this id.
     */
    public ModelInfo(Long modelId, String number, String name) {
        this.modelId = modelId;
        this.number = number;
        this.name = name;
    }

    public Long getModelId() {
        return modelId;
    }

    /** The model's id; the model reads its dimensions and members under the same id. */
    public Long getId() {
        return modelId;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /** The model's type, as its source product's (modeltype of fidm_model). */
    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }
}
