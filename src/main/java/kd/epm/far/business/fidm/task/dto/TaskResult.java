/*
 * Base of the generation, component reset and download results. The dispatchers set the input,
 * then either the result or success false with the exception message, and the whole object is
 * serialized for the callback.
 */
package kd.epm.far.business.fidm.task.dto;

import java.io.Serializable;

/**
 * The result of a task: its input, whether it succeeded (with the message when not) and what it
 * produced.
 */
public class TaskResult<I, R> implements Serializable {
    private static final long serialVersionUID = 1L;
    private I input;
    /**
     * Starts true, so a result counts as a success unless a dispatcher sets it false.
     */
    private Boolean success = true;
    private String message;
    private R result;

    public I getInput() {
        return input;
    }

    public void setInput(I input) {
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

    public R getResult() {
        return result;
    }

    public void setResult(R result) {
        this.result = result;
    }
}
