/*
 * Holds the reports a flow action applies to and the action's type string, with plain accessors.
 */
package kd.epm.far.business.fidm.report.dto;

import java.io.Serializable;
import java.util.List;

/**
 * The input of the flow confirm dialog: reports and the flow action.
 */
public class ReportFlowFormInput implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<Long> reports;
    private String operType;

    public List<Long> getReports() {
        return reports;
    }

    public void setReports(List<Long> reports) {
        this.reports = reports;
    }

    public String getOperType() {
        return operType;
    }

    public void setOperType(String operType) {
        this.operType = operType;
    }
}
