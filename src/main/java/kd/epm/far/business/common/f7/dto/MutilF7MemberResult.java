/*
 * Wraps the list of members a multi-member picker returns; the list is kept as given, not copied.
 */
package kd.epm.far.business.common.f7.dto;

import java.util.List;

import kd.epm.far.business.common.model.dto.DimMemberInfo;

/**
 * The members picked in a multi-member picker.
 */
public class MutilF7MemberResult {

    private final List<DimMemberInfo> memberInfos;

    public MutilF7MemberResult(List<DimMemberInfo> memberInfos) {
        this.memberInfos = memberInfos;
    }

    public List<DimMemberInfo> getMemberInfos() {
        return memberInfos;
    }
}
