/*
 * Carries one column of a data source, serializable: its number, name, data type and measure flag,
 * plus optional extras. SourceStrategyEx fills number, name, type and measure and starts
 * jsonFields as an empty list; invalidNumber, joinModelNumber and columns stay null unless a
 * caller sets them.
 */
package kd.epm.far.business.common.model.dto;

import java.io.Serializable;
import java.util.List;

/**
 * A field of a data source (integration metadata, voucher, CSV) as a dataset column: number, name,
 * type, whether it is a measure, its sub-fields and the fields of a joined model.
 */
public class ColumnInfo implements Serializable {

    /**
     * A fixed version number, so a serialized column stays readable while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String number;
    private String name;
    private String type;
    /**
     * False when never set.
     */
    private boolean measure;
    private String invalidNumber;
    private String joinModelNumber;
    private List<String> jsonFields;
    /**
     * Nested columns: null by default, not an empty list.
     */
    private List<ColumnInfo> columns;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isMeasure() {
        return measure;
    }

    public void setMeasure(boolean measure) {
        this.measure = measure;
    }

    public String getInvalidNumber() {
        return invalidNumber;
    }

    public void setInvalidNumber(String invalidNumber) {
        this.invalidNumber = invalidNumber;
    }

    public String getJoinModelNumber() {
        return joinModelNumber;
    }

    public void setJoinModelNumber(String joinModelNumber) {
        this.joinModelNumber = joinModelNumber;
    }

    /** The fields of the joined model. */
    public List<String> getJsonFields() {
        // Returns the held list itself, so a caller's changes to it show in this column.
        return jsonFields;
    }

    public void setJsonFields(List<String> jsonFields) {
        this.jsonFields = jsonFields;
    }

    public List<ColumnInfo> getColumns() {
        return columns;
    }

    public void setColumns(List<ColumnInfo> columns) {
        this.columns = columns;
    }
}
