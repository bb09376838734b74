/*
 * Holds what a component recomputation returns: the report and chapter ids copied from the input,
 * the recomputed item copies, the uploaded document's URL and a list of validation results.
 */
package kd.epm.far.business.fidm.report.dto;

import java.io.Serializable;
import java.util.List;

import com.alibaba.fastjson.JSONObject;
import kd.epm.far.business.fidm.module.calculate.var.dto.ValidationCheckResult;

/**
 * The result of a component recomputation: the components with their new values, the document, the validations.
 */
public class ModuleResetResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long reportId;
    private Long chapterId;
    /**
     * Copies of the items, not the caller's objects, carrying the new "data", "value" or "error"
     * fields.
     */
    private List<JSONObject> moduleList;
    /**
     * Null unless the Word document was reset.
     */
    private String content;
    /**
     * Has the same element type that ReportValidationResetService.check returns; reset leaves it
     * null.
     */
    private List<ValidationCheckResult> validationCheckResults;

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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<ValidationCheckResult> getValidationCheckResults() {
        return validationCheckResults;
    }

    public void setValidationCheckResults(List<ValidationCheckResult> validationCheckResults) {
        this.validationCheckResults = validationCheckResults;
    }
}
