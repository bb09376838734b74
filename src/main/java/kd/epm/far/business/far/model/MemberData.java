/*
 * Serializable bean for one chosen member, with its id, number and name all kept as strings.
 * ParamData uses it both for a single default member and for a list of default members.
 */
package kd.epm.far.business.far.model;

import java.io.Serializable;

/**
 * A dimension member chosen for a parameter of an analysis (member of a dimList entry).
 */
public class MemberData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String number;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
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
}
