/*
 * Holds the outcome of one validation as a serializable bean: the check's id and name, whether it
 * passed, and a message.
 */
package kd.epm.far.business.fidm.module.calculate.var.dto;

import java.io.Serializable;

/**
 * The result of one compliance validation of a component.
 */
public class ValidationCheckResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String name;
    /**
     * A primitive, so a result whose flag is never set reads as failed.
     */
    private boolean pass;
    private String message;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
