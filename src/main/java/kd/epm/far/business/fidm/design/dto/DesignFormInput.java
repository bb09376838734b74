/*
 * Carries the template designer's opening input as a serializable bean: the model and template
 * ids, the user's permission code on the template and on each chapter, and whether co-editing is
 * on.
 */
package kd.epm.far.business.fidm.design.dto;

import java.io.Serializable;
import java.util.Map;

/**
 * The input of the template designer: model, template, the user's permission on it and on its chapters, co-editing.
 */
public class DesignFormInput implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long dmModelId;
    private Long templateId;
    private String templatePerm;
    /**
     * Keyed by chapter id with one permission string per chapter, the same shape
     * PermClassTemplateHelper.getChapterPermMap returns; null until set.
     */
    private Map<Long, String> chapterPermMap;
    /**
     * A primitive, so an input that never sets it reads as co-editing off rather than null.
     */
    private boolean enabledCooperate;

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

    public String getTemplatePerm() {
        return templatePerm;
    }

    public void setTemplatePerm(String templatePerm) {
        this.templatePerm = templatePerm;
    }

    public Map<Long, String> getChapterPermMap() {
        return chapterPermMap;
    }

    public void setChapterPermMap(Map<Long, String> chapterPermMap) {
        this.chapterPermMap = chapterPermMap;
    }

    public boolean isEnabledCooperate() {
        return enabledCooperate;
    }

    public void setEnabledCooperate(boolean enabledCooperate) {
        this.enabledCooperate = enabledCooperate;
    }
}
