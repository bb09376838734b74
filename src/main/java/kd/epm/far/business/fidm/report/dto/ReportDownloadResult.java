/*
 * Holds the outcome of a download: the URL of the produced file or zip, and a list of text tips
 * for reports that could not be written.
 */
package kd.epm.far.business.fidm.report.dto;

import java.io.Serializable;
import java.util.List;

/**
 * The files of a report download: the URL of the file (or zip), and the tips of reports that could not be written.
 */
public class ReportDownloadResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private String zipUrl;
    /**
     * May be null when nothing was noted.
     */
    private List<String> tips;

    public String getZipUrl() {
        return zipUrl;
    }

    public void setZipUrl(String zipUrl) {
        this.zipUrl = zipUrl;
    }

    public List<String> getTips() {
        return tips;
    }

    public void setTips(List<String> tips) {
        this.tips = tips;
    }
}
