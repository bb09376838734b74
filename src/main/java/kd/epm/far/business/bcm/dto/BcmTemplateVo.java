package kd.epm.far.business.bcm.dto;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The data of a report template of the consolidation product read for members of its page
 * dimensions: the header of its value columns (column key to name).
 */
public class BcmTemplateVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, String> columnHeader = new LinkedHashMap<>();

    public Map<String, String> getColumnHeader() {
        return columnHeader;
    }

    public void setColumnHeader(Map<String, String> columnHeader) {
        this.columnHeader = columnHeader;
    }
}
