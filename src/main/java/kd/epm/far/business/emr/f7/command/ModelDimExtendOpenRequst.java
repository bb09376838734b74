/*
 * Carries a request to open a dimension's member picker, as a serializable bean. It holds the
 * model and dimension ids, whether several members may be picked, and the members already picked
 * so the picker can show them. Every field is unset until its setter is called.
 */
package kd.epm.far.business.emr.f7.command;

import java.io.Serializable;
import java.util.List;

import kd.epm.far.business.emr.dto.EMRMemberDisplayInfo;

/**
 * A request to an EMR picker area ("f7_dim_open_window_requst") to open the member picker of a
 * dimension of a model, one or several members, with the members picked so far.
 */
public class ModelDimExtendOpenRequst implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelId;
    private Long dimId;
    /**
     * False, meaning a single member, until set.
     */
    private boolean mutil;
    private List<EMRMemberDisplayInfo> members;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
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
