/*
 * Carries ReportModuleResetService.reset's result, or success false with the message, to
 * task_modulereset_close_back.
 */
package kd.epm.far.business.fidm.task.dto;

import kd.epm.far.business.fidm.report.dto.ModuleResetResult;

/**
 * The result of a component recomputation task.
 */
public class ModuleResetTaskResult extends TaskResult<ModuleResetTaskInput, ModuleResetResult> {
    private static final long serialVersionUID = 1L;
}
