/*
 * Carries the picked members back as a serializable bean, with the dimension id telling the caller
 * which dimension they belong to.
 */
package kd.epm.far.business.emr.f7.command;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.far.business.emr.dto.EMRMemberDisplayInfo;

/**
 * The members an EMR picker area ("f7_dim_open_window_result") hands back for a dimension.
 */
public class ModelDimExtendOpenResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long dimId;
    /**
     * Starts as an empty list, so a result with nothing picked has no members rather than null.
     */
    private List<EMRMemberDisplayInfo> members = new ArrayList<>(1);

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public List<EMRMemberDisplayInfo> getMembers() {
        return members;
    }

    public void setMembers(List<EMRMemberDisplayInfo> members) {
        this.members = members;
    }
}
