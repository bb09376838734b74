/*
 * Binds the generic task result to the input and result types of a validation re-check task.
 */
package kd.epm.far.business.fidm.task.dto;

import kd.epm.far.business.fidm.report.dto.ValidationResetResult;

/**
 * The result of a validation re-check task.
 */
public class ValidationResetTaskResult extends TaskResult<ValidationResetTaskInput, ValidationResetResult> {
    private static final long serialVersionUID = 1L;
}
