/*
 * Serializable carrier returned by DimDefaultValueHelper for one dimension's defaults.
 */
package kd.epm.far.business.far.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.far.business.common.model.dto.DimMemberInfo;

/**
 * The default values of a dimension: its default member (id and number) and the members that are
 * its range defaults.
 */
public class DimDefaultValueVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long dimId;
    /**
     * A primitive long, so an unset default member reads as 0 rather than null.
     */
    private long memberId;
    private String defaultValue;
    /**
     * Starts as an empty list so callers can iterate without a null check; the setter, however,
     * accepts any list, including null.
     */
    private List<DimMemberInfo> defaultCurs = new ArrayList<>();

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public long getMemberId() {
        return memberId;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public List<DimMemberInfo> getDefaultCurs() {
        return defaultCurs;
    }

    public void setDefaultCurs(List<DimMemberInfo> defaultCurs) {
        this.defaultCurs = defaultCurs;
    }
}
