/*
 * Carries one editor save of a report chapter to WordDataSaveHelper.saveModuleResetInput: the
 * model, report and chapter ids, the download url and the saved result.
 */
package kd.epm.far.business.fidm.wordData.dto;

import java.io.Serializable;

/**
 * What the editor saves of a report chapter: the document (saveResult) and its download URL.
 */
public class WordDataSaveDto<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Stored as the row's model.
     */
    private Long dmModelId;
    private Long reportId;
    private Long chapterId;
    /**
     * Stored as the row's downloadurl, next to the content.
     */
    private String downloadUrl;
    /**
     * Generic so callers choose the form of the result; the helper reads it as WordDataSaveDto of
     * String and stores it as the content.
     */
    private T saveResult;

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

    public Long getChapterId() {
        return chapterId;
    }

    public void setChapterId(Long chapterId) {
        this.chapterId = chapterId;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public T getSaveResult() {
        return saveResult;
    }

    public void setSaveResult(T saveResult) {
        this.saveResult = saveResult;
    }
}
