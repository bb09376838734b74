/*
 * Holds the filter for the report list and report query: model, template, chosen members per
 * dimension, an EB dataset string, an optional list of allowed template ids and a hide-model flag.
 */
package kd.epm.far.business.fidm.report.dto;

import java.io.Serializable;
import java.util.List;

import kd.epm.far.business.common.f7.dto.MutilF7DimsionInfo;

/**
 * The input of the report list and the report query: model, template, the chosen members by dimension, EB dataset, the templates it may show.
 */
public class MyReportListInput implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long dmModelId;
    private Long templateId;
    private List<MutilF7DimsionInfo> dimList;
    private String ebDataset;
    /**
     * A list of template ids the view may show.
     */
    private List<Long> limitTemplateIds;
    private boolean hideModel;

    /**
     * Leaves every field null or false, to be filled through the setters.
     */
    public MyReportListInput() {
    }

    /**
     * Sets only the four main fields; limitTemplateIds stays null and hideModel false.
     */
    public MyReportListInput(Long dmModelId, Long templateId, List<MutilF7DimsionInfo> dimList, String ebDataset) {
        this.dmModelId = dmModelId;
        this.templateId = templateId;
        this.dimList = dimList;
        this.ebDataset = ebDataset;
    }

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

    public List<MutilF7DimsionInfo> getDimList() {
        return dimList;
    }

    public void setDimList(List<MutilF7DimsionInfo> dimList) {
        this.dimList = dimList;
    }

    public String getEbDataset() {
        return ebDataset;
    }

    public void setEbDataset(String ebDataset) {
        this.ebDataset = ebDataset;
    }

    public List<Long> getLimitTemplateIds() {
        return limitTemplateIds;
    }

    public void setLimitTemplateIds(List<Long> limitTemplateIds) {
        this.limitTemplateIds = limitTemplateIds;
    }

    public boolean isHideModel() {
        return hideModel;
    }

    public void setHideModel(boolean hideModel) {
        this.hideModel = hideModel;
    }
}
