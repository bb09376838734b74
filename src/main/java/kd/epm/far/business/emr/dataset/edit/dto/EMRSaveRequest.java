/*
 * Holds the ids a dataset save is requested with, as a serializable bean whose accessors only read
 * and write. The request is not checked here, so which ids must be set is left to the code that
 * handles it.
 */
package kd.epm.far.business.emr.dataset.edit.dto;

import java.io.Serializable;

/**
 * A request to save an EMR dataset: the dataset (0 for a new one), the disclosure model it belongs
 * to, the EMR model and business model it reads, and the dataset a copy is made from.
 */
public class EMRSaveRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long dsId;
    private Long dmModelId;
    private Long emrModelId;
    private Long emrBizmodelId;
    /**
     * Null until set, like every field here, so unboxing it without a check throws a
     * NullPointerException.
     */
    private Long copyDsId;

    public Long getDsId() {
        return dsId;
    }

    public void setDsId(Long dsId) {
        this.dsId = dsId;
    }

    public Long getDmModelId() {
        return dmModelId;
    }

    public void setDmModelId(Long dmModelId) {
        this.dmModelId = dmModelId;
    }

    public Long getEmrModelId() {
        return emrModelId;
    }

    public void setEmrModelId(Long emrModelId) {
        this.emrModelId = emrModelId;
    }

    public Long getEmrBizmodelId() {
        return emrBizmodelId;
    }

    public void setEmrBizmodelId(Long emrBizmodelId) {
        this.emrBizmodelId = emrBizmodelId;
    }

    public Long getCopyDsId() {
        return copyDsId;
    }

    public void setCopyDsId(Long copyDsId) {
        this.copyDsId = copyDsId;
    }
}
