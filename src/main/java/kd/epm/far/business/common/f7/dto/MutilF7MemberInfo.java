/*
 * Links a member that a range expanded to with the id and name of the member the range was picked
 * on, so each pick can be traced back to its source.
 */
package kd.epm.far.business.common.f7.dto;

import java.io.Serializable;

import kd.epm.far.business.common.model.dto.DimMemberInfo;

/**
 * A member a picked range expands to, with the member (source) the range was picked on.
 */
public class MutilF7MemberInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private DimMemberInfo member;

    /**
     * Id and name of the member the range was picked on, not of the member held in member.
     */
    private Long souceMemeberId;

    private String souceMemeberName;

    public DimMemberInfo getMember() {
        return member;
    }

    public void setMember(DimMemberInfo member) {
        this.member = member;
    }

    public Long getSouceMemeberId() {
        return souceMemeberId;
    }

    public void setSouceMemeberId(Long souceMemeberId) {
        this.souceMemeberId = souceMemeberId;
    }

    public String getSouceMemeberName() {
        return souceMemeberName;
    }

    public void setSouceMemeberName(String souceMemeberName) {
        this.souceMemeberName = souceMemeberName;
    }
}
