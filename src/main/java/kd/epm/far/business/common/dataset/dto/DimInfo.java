/*
 * Carries one dimension for the dataset display page. It holds two ids, the dimension's number,
 * name and short number, the entity of its members, and its role in a template area.
 */
package kd.epm.far.business.common.dataset.dto;

import java.io.Serializable;

import kd.epm.far.business.bcm.dimension.RPTDimType;

/**
 * A dimension as the dataset display page shows it: ids, number, short number, member entity and
 * its role in a template area.
 */
public class DimInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * There are two ids: a Long id and a String dimId. They are separate fields, and neither is
     * derived from the other.
     */
    private Long id;
    private String dimId;
    private String number;
    private String name;
    /**
     * A shorter code for the dimension, held apart from number.
     */
    private String shortNumber;
    private String memberModel;
    /**
     * The dimension's role in a template area, as an RPTDimType; it is null until set.
     */
    private RPTDimType rptDimType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDimId() {
        return dimId;
    }

    public void setDimId(String dimId) {
        this.dimId = dimId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    /** The entity of its members. */
    public String getMemberModel() {
        return memberModel;
    }

    public void setMemberModel(String memberModel) {
        this.memberModel = memberModel;
    }

    public RPTDimType getRptDimType() {
        return rptDimType;
    }

    public void setRptDimType(RPTDimType rptDimType) {
        this.rptDimType = rptDimType;
    }
}
