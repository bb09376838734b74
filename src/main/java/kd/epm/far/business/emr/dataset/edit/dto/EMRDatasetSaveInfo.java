/*
 * Carries the values a dataset is saved with, as a plain serializable bean whose getters and
 * setters only read and write their fields. Nothing is checked or defaulted, so every field starts
 * null until it is set.
 */
package kd.epm.far.business.emr.dataset.edit.dto;

import java.io.Serializable;

/**
 * What an EMR dataset is saved with: the dataset (0 for a new one), its number, name, catalog and
 * disclosure model, and its content.
 */
public class EMRDatasetSaveInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so a caller must tell null apart from 0 before comparing or unboxing it.
     */
    private Long dsId;
    private String number;
    private String name;
    private Long catelog;
    private Long dmModelId;
    /**
     * Not created by default, unlike the lists inside EditInfoDto, so a reader must expect null.
     */
    private EditInfoDto editInfoDto;

    public Long getDsId() {
        return dsId;
    }

    public void setDsId(Long dsId) {
        this.dsId = dsId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getCatelog() {
        return catelog;
    }

    public void setCatelog(Long catelog) {
        this.catelog = catelog;
    }

    public Long getDmModelId() {
        return dmModelId;
    }

    public void setDmModelId(Long dmModelId) {
        this.dmModelId = dmModelId;
    }

    public EditInfoDto getEditInfoDto() {
        return editInfoDto;
    }

    public void setEditInfoDto(EditInfoDto editInfoDto) {
        this.editInfoDto = editInfoDto;
    }
}
