/*
 * A serializable row that holds an id and its line number; a plain bean with no logic.
 */
package kd.epm.far.business.fidm.base.dto;

import java.io.Serializable;

/**
 * A row of a list with its line number (the order the list shows).
 */
public class DisclosureListLine implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    /**
     * Boxed, so it reads null until a line number is set.
     */
    private Integer lineNo;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getLineNo() {
        return lineNo;
    }

    public void setLineNo(Integer lineNo) {
        this.lineNo = lineNo;
    }
}
