/*
 * The wrapped input gives the report ids, the file type (pdf, otherwise docx), whether to zip, and
 * the URL prefix for the uploaded temporary file.
 */
package kd.epm.far.business.fidm.task.dto;

import java.io.Serializable;

import kd.epm.far.business.fidm.report.dto.ReportDownloadInput;

/**
 * The input of a report download task.
 */
public class ReportDownloadTaskInput implements Serializable {
    private static final long serialVersionUID = 1L;
    private ReportDownloadInput input;

    public ReportDownloadInput getInput() {
        return input;
    }

    public void setInput(ReportDownloadInput input) {
        this.input = input;
    }
}
