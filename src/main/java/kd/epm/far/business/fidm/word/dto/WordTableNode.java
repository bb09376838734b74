/*
 * Represents a table of a document as plain text: a type string and rows of cell strings, filled
 * by WordReportSectionHelper from an Excel area.
 */
package kd.epm.far.business.fidm.word.dto;

import java.io.Serializable;
import java.util.List;

/**
 * A table of a document: its rows of cell texts.
 */
public class WordTableNode implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * WordReportSectionHelper always sets this to "table".
     */
    private String type;
    /**
     * Each inner list is one row from left to right; cells missing from the sheet appear as empty
     * strings, not null.
     */
    private List<List<String>> rows;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<List<String>> getRows() {
        return rows;
    }

    public void setRows(List<List<String>> rows) {
        this.rows = rows;
    }
}
