/*
 * Serializable description of one model dimension, with the entity that holds its members, plus a
 * mutable list of members picked for it. The list is never null: it starts empty and setMembers
 * turns null into a new empty list.
 */
package kd.epm.far.business.common.model.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A dimension of a model: its id, number, name, short number and the entity of its members.
 */
public class DimensionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String shortNumber;
    private String entityName;
    /** The members picked for the dimension, where a page picks them. */
    private List<DimMemberInfo> members = new ArrayList<>();

    public DimensionInfo() {
    }

    /**
     * Leaves members as the initial empty list; only the identity fields are filled here.
     */
    public DimensionInfo(Long id, String number, String name, String shortNumber, String entityName) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.shortNumber = shortNumber;
        this.entityName = entityName;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /**
     * Returns the live list, so adding to it changes this dimension directly.
     */
    public List<DimMemberInfo> getMembers() {
        return members;
    }

    public void setMembers(List<DimMemberInfo> members) {
        // Null becomes a new empty list, so callers can iterate getMembers without a null check.
        this.members = members == null ? new ArrayList<>() : members;
    }
}
