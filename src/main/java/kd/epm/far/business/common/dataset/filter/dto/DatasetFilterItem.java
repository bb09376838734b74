/*
 * A serializable holder for one filter row with no logic of its own. Each getter returns what its
 * setter last stored, and every field starts as null, so a row built without calling a setter
 * reports null for that part.
 */
package kd.epm.far.business.common.dataset.filter.dto;

import java.io.Serializable;

/**
 * A row of a dataset filter: the column (a dimension of the source model, or a field) it tests by
 * number, the comparison of DatasetFilterHelper, the value (for a dimension: the member, by id and
 * number) and the link ("and"/"or") to the next row.
 */
public class DatasetFilterItem implements Serializable {

    /**
     * Kept fixed so that rows serialized earlier still deserialize after compatible changes to the
     * class; changing it makes those rows fail to read back.
     */
    private static final long serialVersionUID = 1L;

    private String link;
    private String number;
    /**
     * A boxed Long, so a row whose column is a field rather than a dimension can leave it null
     * instead of carrying 0.
     */
    private Long dimensionId;
    private String condition;
    private Long memberId;
    private String value;

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
