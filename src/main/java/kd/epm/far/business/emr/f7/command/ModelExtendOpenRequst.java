/*
 * Carries a request to open a field's member picker. It holds the model and business model in
 * displayInfo, the field, whether several members may be picked, and the members picked so far.
 * All values are null or false until set, and nothing here checks them.
 */
package kd.epm.far.business.emr.f7.command;

import java.io.Serializable;
import java.util.List;

import kd.epm.far.business.emr.dto.EMRMemberDisplayInfo;
import kd.epm.far.business.emr.f7.dto.ModelExtendInfo;

/**
 * A request to an EMR picker area ("f7_open_window_requst") to open the member picker of a field
 * of a business model, one or several members, with the members picked so far.
 */
public class ModelExtendOpenRequst implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Holds the model and business-model ids that the picker reads.
     */
    private ModelExtendInfo displayInfo;
    private Long fieldId;
    private boolean mutil;
    private List<EMRMemberDisplayInfo> members;

    public ModelExtendInfo getDisplayInfo() {
        return displayInfo;
    }

    public void setDisplayInfo(ModelExtendInfo displayInfo) {
        this.displayInfo = displayInfo;
    }

    public Long getFieldId() {
        return fieldId;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    public boolean isMutil() {
        return mutil;
    }

    public void setMutil(boolean mutil) {
        this.mutil = mutil;
    }

    public List<EMRMemberDisplayInfo> getMembers() {
        return members;
    }

    public void setMembers(List<EMRMemberDisplayInfo> members) {
        this.members = members;
    }
}
