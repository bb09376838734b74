/*
 * Holds a request to re-check a chapter's compliance validations: the model, report and chapter
 * ids and the chapter's items.
 */
package kd.epm.far.business.fidm.report.dto;

import java.io.Serializable;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

/**
 * A re-check of a report chapter's compliance validations.
 */
public class ValidationResetInput implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long dmModelId;
    private Long reportId;
    private Long chapterId;
    /**
     * Has the same element type that ReportValidationResetService.check takes. Each item is read
     * for its "value" and its "validations" rules.
     */
    private List<JSONObject> moduleList;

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

    public List<JSONObject> getModuleList() {
        return moduleList;
    }

    public void setModuleList(List<JSONObject> moduleList) {
        this.moduleList = moduleList;
    }
}
