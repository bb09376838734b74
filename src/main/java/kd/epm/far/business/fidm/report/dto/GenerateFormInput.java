/*
 * Holds what opens the generate dialog: a model id, a template id and an operation type string,
 * each set and read through plain accessors.
 */
package kd.epm.far.business.fidm.report.dto;

import java.io.Serializable;

/**
 * The input of the generate dialog: model, template and operation (generate, batchgenerate).
 */
public class GenerateFormInput implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long dmModelId;
    private Long templateId;
    /**
     * A plain string whose accepted values are not checked here.
     */
    private String operType;

    public Long getDmModelId() {
        return dmModelId;
    }

    public void setDmModelId(Long dmModelId) {
        this.dmModelId = dmModelId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getOperType() {
        return operType;
    }

    public void setOperType(String operType) {
        this.operType = operType;
    }
}
