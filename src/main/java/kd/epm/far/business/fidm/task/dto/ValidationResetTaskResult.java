package kd.epm.far.business.fidm.task.dto;

import java.io.Serializable;

import kd.epm.far.business.fidm.report.dto.ValidationResetResult;

/**
 * The result of a validation re-check task.
 */
public class ValidationResetTaskResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private ValidationResetTaskInput input;
    private Boolean success = true;
    private String message;
    private ValidationResetResult result;

    public ValidationResetTaskInput getInput() {
        return input;
    }

    public void setInput(ValidationResetTaskInput input) {
        this.input = input;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ValidationResetResult getResult() {
        return result;
    }

    public void setResult(ValidationResetResult result) {
        this.result = result;
    }
}
