/*
 * generateDispatch makes one report per entry of the wrapped form result's input list, all sharing
 * its formular input, and echoes this object back in the task result.
 */
package kd.epm.far.business.fidm.task.dto;

import java.io.Serializable;

import kd.epm.far.business.fidm.report.dto.GenerateFormResult;

/**
 * The input of a report generation task.
 */
public class GenerateTaskInput implements Serializable {
    private static final long serialVersionUID = 1L;
    private GenerateFormResult genetateFormResult;

    public GenerateFormResult getGenetateFormResult() {
        return genetateFormResult;
    }

    public void setGenetateFormResult(GenerateFormResult genetateFormResult) {
        this.genetateFormResult = genetateFormResult;
    }
}
