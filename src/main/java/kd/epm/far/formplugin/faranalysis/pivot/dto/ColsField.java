/*
 * Plain serializable holder for one pivot data column. It is built either empty or with all three
 * fields at once.
 */
package kd.epm.far.formplugin.faranalysis.pivot.dto;

import java.io.Serializable;

/**
 * A column of the data a pivot table shows: its number, caption, and whether it holds values
 * (a measure) or members (a dimension).
 */
public class ColsField implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private String name;
    private boolean value;

    /**
     * The no-argument constructor lets bean-style serializers create the object and fill it
     * through the setters.
     */
    public ColsField() {
    }

    public ColsField(String number, String name, boolean value) {
        this.number = number;
        this.name = name;
        this.value = value;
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

    public boolean isValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }
}
