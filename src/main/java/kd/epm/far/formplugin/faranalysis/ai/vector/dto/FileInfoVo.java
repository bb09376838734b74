/*
 * Mutable, serializable bean: all fields start null and are filled only through setters, so
 * callers must set each value they need before handing it on.
 */
package kd.epm.far.formplugin.faranalysis.ai.vector.dto;

import java.io.Serializable;

/**
 * A file handed to a vector repository: its name, type, size and path in the file service.
 */
public class FileInfoVo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String fileName;
    private String fileType;
    /**
     * A boxed Long, so an unset size reads as null rather than zero.
     */
    private Long fileSize;
    private String filePath;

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

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
