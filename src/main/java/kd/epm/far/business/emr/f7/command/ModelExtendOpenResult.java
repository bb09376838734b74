/*
 * Carries a picker's result back as a serializable bean. The form id and field id let a caller
 * with several picker areas or fields tell which one the members belong to.
 */
package kd.epm.far.business.emr.f7.command;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.far.business.emr.dto.EMRMemberDisplayInfo;

/**
 * The members an EMR picker area ("f7_open_window_result") hands back for a field, and the form id
 * of the area that picked them.
 */
public class ModelExtendOpenResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String formId;
    private Long fieldId;
    /**
     * Starts as an empty list, so nothing picked reads as no members rather than null.
     */
    private List<EMRMemberDisplayInfo> members = new ArrayList<>(1);

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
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
