/*
 * Keeps the identity part of the edit content as a mutable bean. createEditInfoDto and getModel
 * fill it, and save reads it.
 */
package kd.epm.far.business.emr.dataset.edit.dto;

import java.io.Serializable;

/**
 * The base info of an EMR dataset being edited: the dataset (0 while new), its disclosure model,
 * the EMR model and business model it reads and its type (DataSetTypeEnum).
 */
public class BaseInfoAreaDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Is 0 for new content; save takes the dataset id from its save info instead.
     */
    private Long dsId;
    /**
     * save uses this as the fallback disclosure model when the save info names none.
     */
    private Long dmModelId;
    private Long emrModelId;
    /**
     * checkBeforeSave refuses content without a valid id here; the value is stored as text in
     * ebdataset.
     */
    private Long emrBizmodelId;
    private String type;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
