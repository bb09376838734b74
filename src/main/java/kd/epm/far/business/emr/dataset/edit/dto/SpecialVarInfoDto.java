/*
 * Holds one offset as a primitive long, so an unset offset reads as 0, which is the current member
 * itself.
 */
package kd.epm.far.business.emr.dataset.edit.dto;

import java.io.Serializable;

/**
 * A current-member variable of a range row: the current member moved by an offset (0 the current
 * member itself, -1 the one before it).
 */
public class SpecialVarInfoDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private long offset;

    public SpecialVarInfoDto() {
    }

    /**
     * DatasetExpressionHelper.convertToSpecialVarInfoDto builds these from parsed offset text; for
     * example, "-1" gives offset -1.
     */
    public SpecialVarInfoDto(long offset) {
        this.offset = offset;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }
}
