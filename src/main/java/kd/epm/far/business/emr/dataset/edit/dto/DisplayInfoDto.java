/*
 * Keeps the display part of the edit content as a mutable bean. getModel fills it from the stored
 * dataset, checkAndUpdateDisplayInfo prunes it against the range rows, and save writes it back.
 */
package kd.epm.far.business.emr.dataset.edit.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.far.business.common.model.dto.DimMemberInfo;

/**
 * How an EMR dataset shows its data: the measure field, the default value, the group-by and
 * order-by field numbers, the order ("asc"/"desc"), the top count (0 for all) and the currency
 * field with its members.
 */
public class DisplayInfoDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Holds a field number or the amount field's number; the amount field need not be a range row.
     */
    private String measure;
    private String defvalue;
    /**
     * These lists start empty rather than null, because save joins them and
     * checkAndUpdateDisplayInfo streams them without null checks.
     */
    private List<String> groupbyList = new ArrayList<>(1);
    private List<String> orderbyList = new ArrayList<>(1);
    /**
     * createEditInfoDto sets this to "asc" for new content; save stores it in the dataset's asc
     * field.
     */
    private String orderbyType;
    /**
     * Being primitive, this is never null. A stored null top reads as 0, and checkBeforeSave
     * refuses negative values.
     */
    private int top;
    private String rTcDimNumber;
    /**
     * Holds resolved members despite its name; save keeps only their numbers, comma-joined.
     */
    private List<DimMemberInfo> rTcMemberNumberList = new ArrayList<>(1);

    public String getMeasure() {
        return measure;
    }

    public void setMeasure(String measure) {
        this.measure = measure;
    }

    public String getDefvalue() {
        return defvalue;
    }

    public void setDefvalue(String defvalue) {
        this.defvalue = defvalue;
    }

    public List<String> getGroupbyList() {
        return groupbyList;
    }

    public void setGroupbyList(List<String> groupbyList) {
        this.groupbyList = groupbyList;
    }

    public List<String> getOrderbyList() {
        return orderbyList;
    }

    public void setOrderbyList(List<String> orderbyList) {
        this.orderbyList = orderbyList;
    }

    public String getOrderbyType() {
        return orderbyType;
    }

    public void setOrderbyType(String orderbyType) {
        this.orderbyType = orderbyType;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public String getrTcDimNumber() {
        return rTcDimNumber;
    }

    public void setrTcDimNumber(String rTcDimNumber) {
        this.rTcDimNumber = rTcDimNumber;
    }

    public List<DimMemberInfo> getrTcMemberNumberList() {
        return rTcMemberNumberList;
    }

    public void setrTcMemberNumberList(List<DimMemberInfo> rTcMemberNumberList) {
        this.rTcMemberNumberList = rTcMemberNumberList;
    }
}
