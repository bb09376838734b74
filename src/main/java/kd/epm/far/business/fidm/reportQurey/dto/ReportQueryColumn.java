/*
 * One column per ReportQueryBCMHelper.FIELDS entry, filled by its query; the value at index i of
 * every column belongs to row i, so all columns of one grid have the same length.
 */
package kd.epm.far.business.fidm.reportQurey.dto;

import java.io.Serializable;
import java.util.List;

/**
 * A column of the report query grid: its field number and its cell values by row.
 */
public class ReportQueryColumn implements Serializable {
    private static final long serialVersionUID = 1L;
    private String number;
    private List<Object> cellValues;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public List<Object> getCellValues() {
        return cellValues;
    }

    public void setCellValues(List<Object> cellValues) {
        this.cellValues = cellValues;
    }
}
