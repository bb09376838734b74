package kd.epm.far.business.fidm.task.dto;

import java.io.Serializable;

import kd.epm.far.business.fidm.report.dto.ModuleResetResult;

/**
 * The result of a component recomputation task.
 */
public class ModuleResetTaskResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private ModuleResetTaskInput input;
    private Boolean success = true;
    private String message;
    private ModuleResetResult result;

    public ModuleResetTaskInput getInput() {
        return input;
    }

    public void setInput(ModuleResetTaskInput input) {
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

    public ModuleResetResult getResult() {
        return result;
    }

    public void setResult(ModuleResetResult result) {
        this.result = result;
    }
}
