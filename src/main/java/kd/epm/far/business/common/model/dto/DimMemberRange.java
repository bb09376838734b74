/*
 * Immutable pairing of one picked member with the members it expands to. The list is kept as
 * passed in, with no copy, so later changes the caller makes to it show through getMemberInfos.
 */
package kd.epm.far.business.common.model.dto;

import java.io.Serializable;
import java.util.List;

/**
 * A picked member (source) and the members it stands for.
 */
public class DimMemberRange implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DimMemberInfo source;

    private final List<DimMemberInfo> memberInfos;

    public DimMemberRange(DimMemberInfo source, List<DimMemberInfo> memberInfos) {
        this.source = source;
        this.memberInfos = memberInfos;
    }

    public DimMemberInfo getSource() {
        return source;
    }

    public List<DimMemberInfo> getMemberInfos() {
        return memberInfos;
    }
}
