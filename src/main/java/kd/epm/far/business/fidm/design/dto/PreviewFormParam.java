/*
 * Carries what the preview dialog needs as a serializable bean; DisclosurePreviewSelectHelper.open
 * fills it and passes it to DisclosureFormHelper.createFormParam to build the dialog's show
 * parameter.
 */
package kd.epm.far.business.fidm.design.dto;

import java.io.Serializable;
import java.util.List;

import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.model.dto.ModelDisplayInfoEx;

/**
 * The input of the preview dialog: model, template or chapter, the template's dimensions with default members and those the user may not change.
 */
public class PreviewFormParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long dmModelId;
    private Long templateId;
    /**
     * DisclosurePreviewSelectHelper sets 0 here when the whole template is previewed rather than
     * one chapter.
     */
    private Long chapterId;
    /**
     * The members of each DimensionInfo hold the template's default member for that dimension, or
     * an empty list when the template sets none or the member can no longer be found.
     */
    private List<DimensionInfo> dimensionInfos;
    /**
     * DisclosurePreviewSelectHelper sets an empty list, so no dimension is locked in the dialog.
     */
    private List<String> readonlyDimension;
    private ModelDisplayInfoEx modelDisplayInfoEx;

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

    public Long getChapterId() {
        return chapterId;
    }

    public void setChapterId(Long chapterId) {
        this.chapterId = chapterId;
    }

    public List<DimensionInfo> getDimensionInfos() {
        return dimensionInfos;
    }

    public void setDimensionInfos(List<DimensionInfo> dimensionInfos) {
        this.dimensionInfos = dimensionInfos;
    }

    public List<String> getReadonlyDimension() {
        return readonlyDimension;
    }

    public void setReadonlyDimension(List<String> readonlyDimension) {
        this.readonlyDimension = readonlyDimension;
    }

    public ModelDisplayInfoEx getModelDisplayInfoEx() {
        return modelDisplayInfoEx;
    }

    public void setModelDisplayInfoEx(ModelDisplayInfoEx modelDisplayInfoEx) {
        this.modelDisplayInfoEx = modelDisplayInfoEx;
    }
}
