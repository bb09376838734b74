/*
 * Carries the edit form's opening parameters to createEditInfoDto, which picks edit mode when dsId
 * is valid and new mode otherwise.
 */
package kd.epm.far.business.emr.dataset.edit.dto;

import java.io.Serializable;

import kd.epm.far.business.common.model.dto.ModelDisplayInfoEx;

/**
 * The input of the EMR dataset edit form: a dataset to edit, or the disclosure model, EMR model
 * (with its business model) and dataset type of a new one, which may be a copy of another dataset.
 */
public class EMRDatasetEditFormInput implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long dsId;
    private Long dmModelId;
    private ModelDisplayInfoEx modelInfo;
    /**
     * A null or blank value means multiple-row.
     */
    private String dataSetType;
    /**
     * The copy's range and display are used only when it reads the same business model; otherwise
     * this id is ignored.
     */
    private Long copyDsId;

    public EMRDatasetEditFormInput() {
    }

    /**
     * Edit mode: only the dataset id is set.
     */
    public EMRDatasetEditFormInput(Long dsId) {
        this.dsId = dsId;
    }

    /**
     * New mode: the dataset id stays null, so createEditInfoDto uses the model info, which must
     * name a valid business model.
     */
    public EMRDatasetEditFormInput(Long dmModelId, ModelDisplayInfoEx modelInfo, String dataSetType, Long copyDsId) {
        this.dmModelId = dmModelId;
        this.modelInfo = modelInfo;
        this.dataSetType = dataSetType;
        this.copyDsId = copyDsId;
    }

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

    public ModelDisplayInfoEx getModelInfo() {
        return modelInfo;
    }

    public void setModelInfo(ModelDisplayInfoEx modelInfo) {
        this.modelInfo = modelInfo;
    }

    public String getDataSetType() {
        return dataSetType;
    }

    public void setDataSetType(String dataSetType) {
        this.dataSetType = dataSetType;
    }

    public Long getCopyDsId() {
        return copyDsId;
    }

    public void setCopyDsId(Long copyDsId) {
        this.copyDsId = copyDsId;
    }
}
