/*
 * Bundles a model, a business model, a field and the picked members into one serializable request.
 * The ids identify the field the members belong to, and every value is null until set.
 */
package kd.epm.far.business.emr.dto;

import java.io.Serializable;
import java.util.List;

/**
 * Members picked for a field of an EMR business model, to be read with their ranges.
 */
public class EMRMemberPermInput implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelId;
    private Long bizModelId;
    private Long fieldId;
    /**
     * Not created by default, so a reader must expect null rather than an empty list.
     */
    private List<EMRMemberDisplayInfo> members;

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

    public Long getFieldId() {
        return fieldId;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    public List<EMRMemberDisplayInfo> getMembers() {
        return members;
    }

    public void setMembers(List<EMRMemberDisplayInfo> members) {
        this.members = members;
    }
}
