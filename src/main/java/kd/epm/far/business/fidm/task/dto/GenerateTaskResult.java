/*
 * Its result is the generated report ids and names in input order; it stays unset when generation
 * fails.
 */
package kd.epm.far.business.fidm.task.dto;

import java.util.List;

import kd.epm.far.business.fidm.report.dto.GenerateResult;

/**
 * The result of a report generation task.
 */
public class GenerateTaskResult extends TaskResult<GenerateTaskInput, List<GenerateResult>> {
    private static final long serialVersionUID = 1L;
}
