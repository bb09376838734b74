/*
 * Holds the result of the latest preview lookup: which chapter was previewed and the members it
 * was previewed with, as filled by WordDataSaveHelper.
 */
package kd.epm.far.business.fidm.wordData.dto;

import java.io.Serializable;
import java.util.List;

import kd.epm.far.business.common.model.dto.DimensionInfo;

/**
 * The members of a chapter's last preview.
 */
public class PreviewSaveResult implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The chapter of the newest matching preview row, which may be any of the chapters queried.
     */
    private Long chapterId;
    /**
     * Parsed from the row's dimensions JSON; empty or null when none were stored.
     */
    private List<DimensionInfo> dimensionInfos;

    public Long getChapterId() {
        return chapterId;
    }

    public void setChapterId(Long chapterId) {
        this.chapterId = chapterId;
    }

    public List<DimensionInfo> getDimensionInfos() {
        return dimensionInfos;
    }

    public void setDimensionInfos(List<DimensionInfo> dimensionInfos) {
        this.dimensionInfos = dimensionInfos;
    }
}
