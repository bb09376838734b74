/*
 * Holds what opens the report editor or viewer: the model and report ids, the user's permission on
 * the report, a permission string per chapter id, and flags for edit mode, cooperation and
 * single-chapter display.
 */
package kd.epm.far.business.fidm.report.dto;

import java.io.Serializable;
import java.util.Map;

/**
 * The input of the report editor and viewer: model, report, the user's permission on it and its chapters.
 */
public class ReportEditFormInput implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long dmModelId;
    private Long reportId;
    private String reportPerm;
    /**
     * Keyed by chapter id, with the permission held as a string.
     */
    private Map<Long, String> chapterPermMap;
    /**
     * Selects editing rather than viewing.
     */
    private boolean edit;
    private boolean enabledCooperate;
    private boolean singleReportChapter;

    public Long getDmModelId() {
        return dmModelId;
    }

    public void setDmModelId(Long dmModelId) {
        this.dmModelId = dmModelId;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public String getReportPerm() {
        return reportPerm;
    }

    public void setReportPerm(String reportPerm) {
        this.reportPerm = reportPerm;
    }

    public Map<Long, String> getChapterPermMap() {
        return chapterPermMap;
    }

    public void setChapterPermMap(Map<Long, String> chapterPermMap) {
        this.chapterPermMap = chapterPermMap;
    }

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    public boolean isEnabledCooperate() {
        return enabledCooperate;
    }

    public void setEnabledCooperate(boolean enabledCooperate) {
        this.enabledCooperate = enabledCooperate;
    }

    public boolean isSingleReportChapter() {
        return singleReportChapter;
    }

    public void setSingleReportChapter(boolean singleReportChapter) {
        this.singleReportChapter = singleReportChapter;
    }
}
