/*
 * Mutable, serializable holder of one picked dimension member: its identity (id, number, name),
 * the view it was picked from and how far the pick reaches (range). Nothing is validated, so every
 * field may be null except range, which is a primitive int.
 */
package kd.epm.far.business.common.model.dto;

import java.io.Serializable;

/**
 * A member of a dimension: its id, number and name.
 */
public class DimMemberInfo implements Serializable {

    /**
     * Fixed version id, so serialized copies still read back after fields are added; changing it
     * makes copies already stored unreadable.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    /** The view (member tree) the member was picked from, if any. */
    private Long viewId;

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    /** The range of members the picked member stands for (a RangeEnum value; 10, itself, by default). */
    private int range = 10;

    /**
     * Reads 10 until setRange is called, never null.
     */
    public int getRange() {
        return range;
    }

    public void setRange(int range) {
        this.range = range;
    }
}
