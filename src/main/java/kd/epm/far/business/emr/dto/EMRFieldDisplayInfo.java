/*
 * Describes a business-model field. DatasetExpressionSplitHelper matches expression items to these
 * by number and copies the id, number, name and dimension id into range rows.
 */
package kd.epm.far.business.emr.dto;

import java.io.Serializable;

/**
 * A field of an EMR business model (emr_field): its id, number, name, the dimension its values are
 * members of (0 for a value field) and whether it is a field of the main table.
 */
public class EMRFieldDisplayInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private Long dimensionId;
    private boolean main;

    /**
     * Leaves every field null or false, and there are no setters, so only the full constructor
     * gives a usable value.
     */
    public EMRFieldDisplayInfo() {
    }

    public EMRFieldDisplayInfo(Long id, String number, String name, Long dimensionId, boolean main) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.dimensionId = dimensionId;
        this.main = main;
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

    public Long getDimensionId() {
        return dimensionId;
    }

    public boolean isMain() {
        return main;
    }
}
