package kd.epm.far.business.fidm.design.dto;

import java.io.Serializable;
import java.util.List;

/**
 * The result of a chapter or template preview: the preview document (a URL; tempFile when a temporary file), tips of its computation.
 */
public class ChapterPreviewResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private String previewUrl;
    private Boolean tempFile = false;
    private List<String> tips;
    private String fileName;

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public Boolean getTempFile() {
        return tempFile;
    }

    public void setTempFile(Boolean tempFile) {
        this.tempFile = tempFile;
    }

    public List<String> getTips() {
        return tips;
    }

    public void setTips(List<String> tips) {
        this.tips = tips;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
