/*
 * Holds a download request: the report ids, a file type string, whether to zip the files, and the
 * URL prefix, all through plain accessors.
 */
package kd.epm.far.business.fidm.report.dto;

import java.io.Serializable;
import java.util.List;

/**
 * Reports to download as Word or PDF files, zipped or not.
 */
public class ReportDownloadInput implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<Long> reportIds;
    /**
     * A free string; this class does not check its value.
     */
    private String fileType;
    private boolean needZip;
    private String urlPrefix;

    public List<Long> getReportIds() {
        return reportIds;
    }

    public void setReportIds(List<Long> reportIds) {
        this.reportIds = reportIds;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public boolean isNeedZip() {
        return needZip;
    }

    public void setNeedZip(boolean needZip) {
        this.needZip = needZip;
    }

    public String getUrlPrefix() {
        return urlPrefix;
    }

    public void setUrlPrefix(String urlPrefix) {
        this.urlPrefix = urlPrefix;
    }
}
