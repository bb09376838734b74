/*
 * A serializable holder for the header, row dimensions and rows of a template's data;
 * getTemplateData fills its collections in place through the getters.
 */
package kd.epm.far.business.bcm.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The data of a report template of the consolidation product read for members of its page
 * dimensions: the header of its value columns (column key to name), its row dimensions (numbers)
 * and the rows of its area (each row dimension's member and each value column's amount).
 */
public class BcmTemplateVo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Insertion-ordered, so the value columns keep the order in which they were put, which is also
     * the order in which each row's cells are computed.
     */
    private Map<String, String> columnHeader = new LinkedHashMap<>();
    private List<String> rowDims = new ArrayList<>();
    /**
     * Each row maps a row dimension number to its member and a column key to a BigDecimal amount.
     */
    private List<Map<String, Object>> rows = new ArrayList<>();

    public Map<String, String> getColumnHeader() {
        return columnHeader;
    }

    public void setColumnHeader(Map<String, String> columnHeader) {
        this.columnHeader = columnHeader;
    }

    public List<String> getRowDims() {
        return rowDims;
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }
}
