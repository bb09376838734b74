/*
 * Carries the re-check results from ReportValidationResetService.check to the form plug-in inside
 * a ValidationResetTaskResult, and is Serializable so it can travel through the byte serialization
 * of the task callback.
 */
package kd.epm.far.business.fidm.report.dto;

import java.io.Serializable;
import java.util.List;

import kd.epm.far.business.fidm.module.calculate.var.dto.ValidationCheckResult;

/**
 * The result of a validation re-check.
 */
public class ValidationResetResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<ValidationCheckResult> validationCheckResults;

    public List<ValidationCheckResult> getValidationCheckResults() {
        return validationCheckResults;
    }

    public void setValidationCheckResults(List<ValidationCheckResult> validationCheckResults) {
        this.validationCheckResults = validationCheckResults;
    }
}
