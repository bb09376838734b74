/*
 * Pairs a column number with the name shown for that column.
 */
package kd.epm.far.business.common.dataset.dto;

import java.io.Serializable;

/**
 * A column of a dataset shown under another name.
 */
public class DatasetRenameVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private String name;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(Object name) {
        // Accepts any object and keeps its toString form; a null argument leaves the name null.
        this.name = name == null ? null : name.toString();
    }
}
