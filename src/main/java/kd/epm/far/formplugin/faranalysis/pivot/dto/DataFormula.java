/*
 * Serializable bean whose fields mirror the JSON stored for a pivot scheme. dimParams starts as an
 * empty map, so getDimParams returns null only after setDimParams is given null.
 */
package kd.epm.far.formplugin.faranalysis.pivot.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.far.business.common.dataset.dto.DatasetDto;

/**
 * The data of a pivot scheme (dataparams of far_pivot_scheme, as JSON): the dataset it reads and
 * the members chosen for the dataset's parameter dimensions (short number to members, each
 * {id, number, name}); allowEdit for a pop-up dataset made in the scheme itself.
 */
public class DataFormula implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, List<Map<String, String>>> dimParams = new HashMap<>();
    private DatasetDto datasetDto;
    /**
     * Defaults to false; neither constructor sets it, only setAllowEdit does.
     */
    private boolean allowEdit;

    public DataFormula() {
    }

    public DataFormula(Map<String, List<Map<String, String>>> dimParams, DatasetDto datasetDto) {
        // A null map is replaced by an empty one here, while the setter stores whatever it is
        // given.
        this.dimParams = dimParams == null ? new HashMap<String, List<Map<String, String>>>() : dimParams;
        this.datasetDto = datasetDto;
    }

    public Map<String, List<Map<String, String>>> getDimParams() {
        return dimParams;
    }

    public void setDimParams(Map<String, List<Map<String, String>>> dimParams) {
        this.dimParams = dimParams;
    }

    public DatasetDto getDatasetDto() {
        return datasetDto;
    }

    public void setDatasetDto(DatasetDto datasetDto) {
        this.datasetDto = datasetDto;
    }

    public boolean isAllowEdit() {
        return allowEdit;
    }

    public void setAllowEdit(boolean allowEdit) {
        this.allowEdit = allowEdit;
    }
}
