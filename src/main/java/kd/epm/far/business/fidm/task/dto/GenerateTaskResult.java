package kd.epm.far.business.fidm.task.dto;

import java.io.Serializable;
import java.util.List;

import kd.epm.far.business.fidm.report.dto.GenerateResult;

/**
 * The result of a report generation task.
 */
public class GenerateTaskResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private GenerateTaskInput input;
    private Boolean success = true;
    private String message;
    private List<GenerateResult> result;

    public GenerateTaskInput getInput() {
        return input;
    }

    public void setInput(GenerateTaskInput input) {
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

    public List<GenerateResult> getResult() {
        return result;
    }

    public void setResult(List<GenerateResult> result) {
        this.result = result;
    }
}
