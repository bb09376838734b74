/*
 * One uploaded file, given by url and file name. tempFile tells getWordFile whether the url
 * already points at a temporary file or must be read and uploaded again; the import takes the file
 * type from the name, not from fileType.
 */
package kd.epm.far.business.fidm.template.convert.dto;

import java.io.Serializable;

/**
 * A Word file uploaded to create a template.
 */
public class TemplateUploadFile implements Serializable {
    private static final long serialVersionUID = 1L;
    private String url;
    private boolean tempFile;
    private String fileName;
    private String fileType;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isTempFile() {
        return tempFile;
    }

    public void setTempFile(boolean tempFile) {
        this.tempFile = tempFile;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }
}
