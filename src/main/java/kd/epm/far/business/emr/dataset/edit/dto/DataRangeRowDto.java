/*
 * Describes one range row as the edit form builds it. EMRDatasetEditHelper reads only the field
 * number from a row, to prune display settings, and turns the whole row list into the dataset's
 * expression on save.
 */
package kd.epm.far.business.emr.dataset.edit.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.far.business.emr.dto.EMRSelectedMember;

/**
 * A row of an EMR dataset's range: a field of the business model, the members picked for it, and
 * whether it also takes the current member (moved by the offsets of its variables).
 */
public class DataRangeRowDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long fieldId;
    private Long dimId;
    private String fieldName;
    /**
     * checkAndUpdateDisplayInfo matches the group-by, order-by, currency and measure settings
     * against this number. DatasetColumnHelper also uses it for the text columns when no group-by
     * is set.
     */
    private String fieldNumber;
    /**
     * When true, the row also takes the current member, shifted by the offsets in selectedVarList.
     */
    private boolean dimVal;
    /**
     * This list and the selected member start non-null, so a new row can be filled without
     * creating them. Calling their setters with null replaces them with null.
     */
    private List<SpecialVarInfoDto> selectedVarList = new ArrayList<>(1);
    private EMRSelectedMember selectedMember = new EMRSelectedMember();

    public Long getFieldId() {
        return fieldId;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public boolean isDimVal() {
        return dimVal;
    }

    public void setDimVal(boolean dimVal) {
        this.dimVal = dimVal;
    }

    public List<SpecialVarInfoDto> getSelectedVarList() {
        return selectedVarList;
    }

    public void setSelectedVarList(List<SpecialVarInfoDto> selectedVarList) {
        this.selectedVarList = selectedVarList;
    }

    public EMRSelectedMember getSelectedMember() {
        return selectedMember;
    }

    public void setSelectedMember(EMRSelectedMember selectedMember) {
        this.selectedMember = selectedMember;
    }
}
