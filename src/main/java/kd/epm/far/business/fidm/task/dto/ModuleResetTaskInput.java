/*
 * moduleResetDispatch passes the wrapped input to ReportModuleResetService.reset, together with
 * the content of the node that its html node id names, when there is one.
 */
package kd.epm.far.business.fidm.task.dto;

import java.io.Serializable;

import kd.epm.far.business.fidm.report.dto.ModuleResetInput;

/**
 * The input of a component recomputation task.
 */
public class ModuleResetTaskInput implements Serializable {
    private static final long serialVersionUID = 1L;
    private ModuleResetInput input;

    public ModuleResetInput getInput() {
        return input;
    }

    public void setInput(ModuleResetInput input) {
        this.input = input;
    }
}
