/*
 * Serializable bean whose fields have no defaults and are only set and read through plain
 * accessors.
 */
package kd.epm.far.formplugin.faranalysis.ai.vector.dto;

import java.io.Serializable;
import java.util.List;

/**
 * A model's vector repository (a fidm_vector_model record): the model, the repository id and the
 * urls of the files handed to it.
 */
public class VectorModelDto implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Id of the record itself, distinct from modelId and vectorId.
     */
    private Long id;
    private Long modelId;
    private String modelType;
    private Long vectorId;
    /**
     * Holds the very list passed to setFileUrl, and getFileUrl returns that same list, so changes
     * through either are seen by both; it is null until set.
     */
    private List<String> fileUrl;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public Long getVectorId() {
        return vectorId;
    }

    public void setVectorId(Long vectorId) {
        this.vectorId = vectorId;
    }

    public List<String> getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(List<String> fileUrl) {
        this.fileUrl = fileUrl;
    }
}
