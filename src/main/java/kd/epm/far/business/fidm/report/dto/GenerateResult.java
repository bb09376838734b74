/*
 * Holds the id and name of a generated report, with plain accessors.
 */
package kd.epm.far.business.fidm.report.dto;

import java.io.Serializable;

/**
 * A generated report.
 */
public class GenerateResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long reportId;
    private String reportName;

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }
}
