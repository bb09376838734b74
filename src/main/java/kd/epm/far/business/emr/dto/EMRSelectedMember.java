/*
 * Wraps the members picked for a range row. DatasetExpressionSplitHelper builds one for each
 * parsed row, and DatasetExpressionHelper reads its members to write the row's tokens.
 */
package kd.epm.far.business.emr.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.far.business.common.model.dto.DimMemberInfo;

/**
 * The members picked for a field of an EMR dataset's range.
 */
public class EMRSelectedMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<DimMemberInfo> members;

    public EMRSelectedMember() {
        this(new ArrayList<>(1));
    }

    public EMRSelectedMember(List<DimMemberInfo> members) {
        // Null becomes an empty list, so readers of getMembers need no null check after
        // construction.
        this.members = members == null ? new ArrayList<>(1) : members;
    }

    public List<DimMemberInfo> getMembers() {
        return members;
    }

    public void setMembers(List<DimMemberInfo> members) {
        this.members = members;
    }
}
