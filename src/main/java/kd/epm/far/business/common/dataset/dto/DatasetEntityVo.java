/*
 * Groups the additions the management page makes to a dataset's rows: joins, calculated columns
 * and renamed columns.
 */
package kd.epm.far.business.common.dataset.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What the management page adds to a dataset's rows: joins with other entities, calculated columns
 * and renamed columns.
 */
public class DatasetEntityVo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each of the three lists starts empty, so a new object can be added to straight away. A
     * setter can still replace a list with null, after which a getter returns null.
     */
    private List<DatasetJoinVo> joinVos = new ArrayList<>();
    private List<DatasetCalculateVo> calculateVos = new ArrayList<>();
    private List<DatasetRenameVo> renameVos = new ArrayList<>();

    public List<DatasetJoinVo> getJoinVos() {
        return joinVos;
    }

    public void setJoinVos(List<DatasetJoinVo> joinVos) {
        this.joinVos = joinVos;
    }

    public List<DatasetCalculateVo> getCalculateVos() {
        return calculateVos;
    }

    public void setCalculateVos(List<DatasetCalculateVo> calculateVos) {
        this.calculateVos = calculateVos;
    }

    public List<DatasetRenameVo> getRenameVos() {
        return renameVos;
    }

    public void setRenameVos(List<DatasetRenameVo> renameVos) {
        this.renameVos = renameVos;
    }
}
