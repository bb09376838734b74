/*
 * validationResetDispatch checks the module list of the wrapped input and echoes this object back
 * in the task result beside the validation check results.
 */
package kd.epm.far.business.fidm.task.dto;

import java.io.Serializable;

import kd.epm.far.business.fidm.report.dto.ValidationResetInput;

/**
 * The input of a validation re-check task.
 */
public class ValidationResetTaskInput implements Serializable {
    private static final long serialVersionUID = 1L;
    private ValidationResetInput input;

    public ValidationResetInput getInput() {
        return input;
    }

    public void setInput(ValidationResetInput input) {
        this.input = input;
    }
}
