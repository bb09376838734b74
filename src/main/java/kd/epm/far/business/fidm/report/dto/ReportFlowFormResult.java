/*
 * Holds what the flow confirm dialog returns: the input it was opened with, the ids of the reports
 * done, and an error message per failed report id.
 */
package kd.epm.far.business.fidm.report.dto;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * What the flow confirm dialog returns: the reports done and the errors by report.
 */
public class ReportFlowFormResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private ReportFlowFormInput input;
    private List<Long> successResult;
    /**
     * A LinkedHashMap keeps the errors in the order they were added, so they can be shown report
     * by report in that order.
     */
    private LinkedHashMap<Long, String> errorResult;

    public ReportFlowFormInput getInput() {
        return input;
    }

    public void setInput(ReportFlowFormInput input) {
        this.input = input;
    }

    public List<Long> getSuccessResult() {
        return successResult;
    }

    public void setSuccessResult(List<Long> successResult) {
        this.successResult = successResult;
    }

    public LinkedHashMap<Long, String> getErrorResult() {
        return errorResult;
    }

    public void setErrorResult(LinkedHashMap<Long, String> errorResult) {
        this.errorResult = errorResult;
    }
}
