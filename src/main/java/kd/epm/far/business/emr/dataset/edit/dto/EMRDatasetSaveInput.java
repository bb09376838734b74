/*
 * Pairs the save request with the edited content for the base-info form. It is filled either
 * through the two-argument constructor or through the no-argument one and the setters.
 */
package kd.epm.far.business.emr.dataset.edit.dto;

import java.io.Serializable;

/**
 * The input of the EMR dataset base-info form: the save request and the edited content (none when
 * only the base info is edited).
 */
public class EMRDatasetSaveInput implements Serializable {

    private static final long serialVersionUID = 1L;

    private EMRSaveRequest saveRequest;
    private EditInfoDto editInfoDto;

    /**
     * Kept for setter-based filling; both fields then stay null until set.
     */
    public EMRDatasetSaveInput() {
    }

    public EMRDatasetSaveInput(EMRSaveRequest saveRequest, EditInfoDto editInfoDto) {
        this.saveRequest = saveRequest;
        this.editInfoDto = editInfoDto;
    }

    public EMRSaveRequest getSaveRequest() {
        return saveRequest;
    }

    public void setSaveRequest(EMRSaveRequest saveRequest) {
        this.saveRequest = saveRequest;
    }

    public EditInfoDto getEditInfoDto() {
        return editInfoDto;
    }

    public void setEditInfoDto(EditInfoDto editInfoDto) {
        this.editInfoDto = editInfoDto;
    }
}
