/*
 * Carries one display row built by MemberDefaultHelper.getList. The dimension id, name and value
 * object are fixed at construction. The shown default name, the comma-joined range default names,
 * the modifier name and the time are set afterwards only when a stored row exists, so they stay
 * null for dimensions with no defaults. The value object is held by reference, so changes made
 * through getDimDefaultValueVo reach the instance the row was built with.
 */
package kd.epm.far.business.common.dimension.dto;

import java.io.Serializable;
import java.util.Date;

import kd.epm.far.business.far.model.DimDefaultValueVo;

/**
 * A row of the dimension default values list: the dimension, its default member and range
 * defaults as shown (names), who set them and when, and the values themselves.
 */
public class MemberDefaultDisplayDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long dimId;
    private final String name;
    private final DimDefaultValueVo dimDefaultValueVo;
    private String defaultCur;
    /**
     * Holds the member names joined by commas, such as "A,B"; the member ids stay in the value
     * object.
     */
    private String defaultCurs;
    private String modifiorName;
    private Date modifytime;

    public MemberDefaultDisplayDto(Long dimId, String name, DimDefaultValueVo dimDefaultValueVo) {
        this.dimId = dimId;
        this.name = name;
        this.dimDefaultValueVo = dimDefaultValueVo;
    }

    public Long getDimId() {
        return dimId;
    }

    public String getName() {
        return name;
    }

    public DimDefaultValueVo getDimDefaultValueVo() {
        return dimDefaultValueVo;
    }

    public String getDefaultCur() {
        return defaultCur;
    }

    public void setDefaultCur(String defaultCur) {
        this.defaultCur = defaultCur;
    }

    public String getDefaultCurs() {
        return defaultCurs;
    }

    public void setDefaultCurs(String defaultCurs) {
        this.defaultCurs = defaultCurs;
    }

    public String getModifiorName() {
        return modifiorName;
    }

    public void setModifiorName(String modifiorName) {
        this.modifiorName = modifiorName;
    }

    public Date getModifytime() {
        return modifytime;
    }

    public void setModifytime(Date modifytime) {
        this.modifytime = modifytime;
    }
}
