/*
 * Serializable bean that describes one file taken from an upload, with no logic of its own.
 */
package kd.epm.far.business.fidm.base.dto;

import java.io.Serializable;

/**
 * A file taken from an upload (a Word file, or one of a zip): its name and content as a temporary file URL.
 */
public class ZipFileItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private String fileName;
    private String url;
    /**
     * A primitive int, so an index that was never set reads as 0.
     */
    private int index;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
