/*
 * Holds a proposed report name for one entity, its desq number and the entity member it was built
 * for.
 */
package kd.epm.far.business.fidm.report.dto;

import java.io.Serializable;

import kd.epm.far.business.common.model.dto.DimMemberInfo;

/**
 * The name of a report to generate for one entity, and its order.
 */
public class ReportNameResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private int desq;
    /**
     * The member the name was built for, kept whole rather than as an id.
     */
    private DimMemberInfo entityMember;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDesq() {
        return desq;
    }

    public void setDesq(int desq) {
        this.desq = desq;
    }

    public DimMemberInfo getEntityMember() {
        return entityMember;
    }

    public void setEntityMember(DimMemberInfo entityMember) {
        this.entityMember = entityMember;
    }
}
