/*
 * The input of DisclosureTemplateImportService.createChapter: the template that receives the
 * chapters, the Word files that getWordFile listed, and how headings split them.
 */
package kd.epm.far.business.fidm.template.convert.dto;

import java.io.Serializable;
import java.util.List;

import kd.epm.far.business.fidm.base.dto.ZipFileItem;

/**
 * How chapters are created from uploaded files: template, split mode, whether to open the template after.
 */
public class TemplateUploadParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long dmModelId;
    /**
     * New chapters are numbered and sequenced after this template's own chapters.
     */
    private Long templateId;
    /**
     * When true, each heading paragraph starts a new chapter. When false, each file becomes a
     * single chapter.
     */
    private boolean split;
    private boolean convertmodule;
    private boolean openAfterCreate;
    /**
     * The highest HeadingN level that splits, as digits; "2" splits at Heading1 and Heading2. Null
     * or non-numeric text lets every heading level split, and Title styles always split.
     */
    private String splititem;
    /**
     * Read in order, one file after another, each one giving one or more chapters.
     */
    private List<ZipFileItem> zipFileItems;

    public Long getDmModelId() {
        return dmModelId;
    }

    public void setDmModelId(Long dmModelId) {
        this.dmModelId = dmModelId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public boolean isSplit() {
        return split;
    }

    public void setSplit(boolean split) {
        this.split = split;
    }

    public boolean isConvertmodule() {
        return convertmodule;
    }

    public void setConvertmodule(boolean convertmodule) {
        this.convertmodule = convertmodule;
    }

    public boolean isOpenAfterCreate() {
        return openAfterCreate;
    }

    public void setOpenAfterCreate(boolean openAfterCreate) {
        this.openAfterCreate = openAfterCreate;
    }

    public String getSplititem() {
        return splititem;
    }

    public void setSplititem(String splititem) {
        this.splititem = splititem;
    }

    public List<ZipFileItem> getZipFileItems() {
        return zipFileItems;
    }

    public void setZipFileItems(List<ZipFileItem> zipFileItems) {
        this.zipFileItems = zipFileItems;
    }
}
