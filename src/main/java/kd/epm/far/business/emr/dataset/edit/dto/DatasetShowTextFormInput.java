/*
 * Passes an EMR model, a business model and a range expression text to the text-editing form as
 * one serializable bean.
 */
package kd.epm.far.business.emr.dataset.edit.dto;

import java.io.Serializable;

/**
 * The input of the form that edits an EMR dataset's range as text: the EMR model, business model
 * and the range expression.
 */
public class DatasetShowTextFormInput implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelId;
    private Long bizModelId;
    private String text;

    public DatasetShowTextFormInput() {
    }

    /**
     * Sets all three values at once; the no-argument constructor leaves them null for the setters
     * to fill.
     */
    public DatasetShowTextFormInput(Long modelId, Long bizModelId, String text) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.text = text;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
