/*
 * A serializable holder for one variable, filled through its setters by VariableService; every
 * field starts as null.
 */
package kd.epm.far.business.common.variable.dto;

import java.io.Serializable;

/**
 * A variable of a disclosure model (fidm_disc_variable): its id, number and name.
 */
public class Variable implements Serializable {

    /**
     * Kept fixed so a serialized Variable still reads back while the fields stay the same.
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
}
