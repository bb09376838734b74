/*
 * Plain holder of a model id and a dimension list. The no-argument constructor leaves both null;
 * the two-argument one stores both exactly as given, so the list is the caller's own instance, not
 * a copy.
 */
package kd.epm.far.business.fidm.reportQurey.dto;

import java.io.Serializable;
import java.util.List;

import kd.epm.far.business.common.model.dto.DimensionInfo;

/**
 * The input of the reminder dialog: model and the dimensions with one member.
 */
public class ReportReminderInput implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long dmModelId;
    private List<DimensionInfo> dimensionInfos;

    public ReportReminderInput() {
    }

    public ReportReminderInput(Long dmModelId, List<DimensionInfo> dimensionInfos) {
        this.dmModelId = dmModelId;
        this.dimensionInfos = dimensionInfos;
    }

    public Long getDmModelId() {
        return dmModelId;
    }

    public void setDmModelId(Long dmModelId) {
        this.dmModelId = dmModelId;
    }

    public List<DimensionInfo> getDimensionInfos() {
        return dimensionInfos;
    }

    public void setDimensionInfos(List<DimensionInfo> dimensionInfos) {
        this.dimensionInfos = dimensionInfos;
    }
}
