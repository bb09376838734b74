/*
 * Carries one picked member between the EMR pickers and their callers, as a serializable bean with
 * getters and setters.
 */
package kd.epm.far.business.emr.dto;

import java.io.Serializable;

/**
 * A member as the EMR member pickers hand it over: its id, number, name and range (a RangeEnum
 * value; 10, itself, by default).
 */
public class EMRMemberDisplayInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    /**
     * Changed through setRange to another RangeEnum value when the member stands for more than
     * itself.
     */
    private int range = 10;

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

    public int getRange() {
        return range;
    }

    public void setRange(int range) {
        this.range = range;
    }
}
