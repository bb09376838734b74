package kd.epm.far.business.fidm.task.dto;

import java.io.Serializable;

import kd.epm.far.business.fidm.report.dto.ReportDownloadResult;

/**
 * The result of a report download task.
 */
public class ReportDownloadTaskResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private ReportDownloadTaskInput input;
    private Boolean success = true;
    private String message;
    private ReportDownloadResult result;

    public ReportDownloadTaskInput getInput() {
        return input;
    }

    public void setInput(ReportDownloadTaskInput input) {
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

    public ReportDownloadResult getResult() {
        return result;
    }

    public void setResult(ReportDownloadResult result) {
        this.result = result;
    }
}
