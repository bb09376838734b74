/*
 * Returned by ReportQueryBCMHelper.query with one column per field, prefixed "eb" for budget
 * models, plus the status counts.
 */
package kd.epm.far.business.fidm.reportQurey.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The report query grid: its columns and the counts by status.
 */
public class ReportQueryDto implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<ReportQueryColumn> cloumnList;
    /**
     * Keys are report statuses, with "0" for a template-entity pair without a report; the counts
     * include rows dropped by the status filter.
     */
    private Map<String, Integer> statusMap;

    public List<ReportQueryColumn> getCloumnList() {
        return cloumnList;
    }

    public void setCloumnList(List<ReportQueryColumn> cloumnList) {
        this.cloumnList = cloumnList;
    }

    public Map<String, Integer> getStatusMap() {
        return statusMap;
    }

    public void setStatusMap(Map<String, Integer> statusMap) {
        this.statusMap = statusMap;
    }
}
