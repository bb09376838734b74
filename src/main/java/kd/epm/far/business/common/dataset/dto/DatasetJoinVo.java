/*
 * Describes one join of the dataset's rows with another entity's rows and lists the entity fields
 * that the join adds.
 */
package kd.epm.far.business.common.dataset.dto;

import java.io.Serializable;
import java.util.Set;

/**
 * A join of a dataset's rows with the rows of an entity: the dataset column (joinNumber) matched
 * with a field of the entity (onField), and the entity's fields it adds.
 */
public class DatasetJoinVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String joinNumber;
    private String entityName;
    /**
     * The entity field compared with the dataset column named in joinNumber.
     */
    private String onField;
    /**
     * Ordering key set by the caller; nothing in this class keeps it unique or in order.
     */
    private int seq;
    /**
     * The added fields are kept twice, as joined text here and as a set below; e.g. "name,number"
     * matches {name, number}. Nothing in this class syncs the two.
     */
    private String selectFieldStr;
    private Set<String> selectFields;

    public String getJoinNumber() {
        return joinNumber;
    }

    public void setJoinNumber(String joinNumber) {
        this.joinNumber = joinNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getOnField() {
        return onField;
    }

    public void setOnField(String onField) {
        this.onField = onField;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /** The added fields as the grid holds them: joined by ",". */
    public String getSelectFieldStr() {
        return selectFieldStr;
    }

    public void setSelectFieldStr(String selectFieldStr) {
        this.selectFieldStr = selectFieldStr;
    }

    public Set<String> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(Set<String> selectFields) {
        this.selectFields = selectFields;
    }
}
