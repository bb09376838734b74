/*
 * Unlike the TaskResult subclasses, keeps no input and exposes success and message as public
 * fields, which previewDispatch sets directly on failure; success starts true.
 */
package kd.epm.far.business.fidm.task.dto;

import java.io.Serializable;

import kd.epm.far.business.fidm.design.dto.ChapterPreviewResult;

/**
 * The result of a preview task.
 */
public class PreviewTaskResult implements Serializable {
    private static final long serialVersionUID = 1L;
    public boolean success = true;
    public String message;
    private ChapterPreviewResult result;

    public ChapterPreviewResult getResult() {
        return result;
    }

    public void setResult(ChapterPreviewResult result) {
        this.result = result;
    }
}
