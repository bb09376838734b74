/*
 * Its result holds the uploaded file's URL and tips naming reports skipped for having no chapters.
 */
package kd.epm.far.business.fidm.task.dto;

import kd.epm.far.business.fidm.report.dto.ReportDownloadResult;

/**
 * The result of a report download task.
 */
public class ReportDownloadTaskResult extends TaskResult<ReportDownloadTaskInput, ReportDownloadResult> {
    private static final long serialVersionUID = 1L;
}
