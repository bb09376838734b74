/*
 * Carries one result column from DatasetColumnHelper to the dataset calculation. Its values are
 * fixed by the four-argument constructor, since there are no setters.
 */
package kd.epm.far.business.emr.dataset.calc.dto;

import java.io.Serializable;

/**
 * A column of an EMR dataset's result: its id (the field's id, or the measure's number when it is
 * no field), number (the key of the rows' values), name and type ("1" text, "2" number).
 */
public class DatasetCalcColumnDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String number;
    private String name;
    /**
     * Holds the text passed as colType: DatasetColumnHelper uses "1" for group-by columns and "2"
     * for the measure column.
     */
    private String col_type;

    public DatasetCalcColumnDto() {
    }

    public DatasetCalcColumnDto(String id, String number, String name, String colType) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.col_type = colType;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getCol_type() {
        return col_type;
    }
}
