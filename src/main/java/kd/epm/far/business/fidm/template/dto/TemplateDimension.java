/*
 * A template dimension with its default member, held by id and number. The same type serves for
 * default and for parameter dimensions.
 */
package kd.epm.far.business.fidm.template.dto;

import java.io.Serializable;

/**
 * A dimension of a template with its default member (view: the member's view).
 */
public class TemplateDimension implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long dimensionId;
    /**
     * getTemplateDto fills ids only, so this and memberNumber stay null there.
     */
    private String dimensionNumber;
    private Long memberId;
    private String memberNumber;
    /**
     * Taken from defviewid for default dimensions; left null for parameter dimensions.
     */
    private Long viewId;

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }
}
