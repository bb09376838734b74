/*
 * Holds the parameters of one dataset calculation as a mutable bean: the disclosure model, the
 * dataset and the per-field member lists set by the caller.
 */
package kd.epm.far.business.emr.dataset.calc.dto;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;

import kd.epm.far.business.common.model.dto.DimMemberInfo;

/**
 * What an EMR dataset is calculated with: its disclosure model, the dataset and the current
 * members of the fields whose range takes the current member, by field id.
 */
public class DatasetCalcInput implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long dmModelId;
    private Long datasetId;
    /**
     * Starts empty, so a calculation with no current-member fields needs no setter call. The
     * linked map keeps fields in the order they were put, and calling the setter with null
     * replaces the map with null.
     */
    private LinkedHashMap<Long, List<DimMemberInfo>> memberListMap = new LinkedHashMap<>();

    public Long getDmModelId() {
        return dmModelId;
    }

    public void setDmModelId(Long dmModelId) {
        this.dmModelId = dmModelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public LinkedHashMap<Long, List<DimMemberInfo>> getMemberListMap() {
        return memberListMap;
    }

    public void setMemberListMap(LinkedHashMap<Long, List<DimMemberInfo>> memberListMap) {
        this.memberListMap = memberListMap;
    }
}
