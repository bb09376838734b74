/*
 * Holds a single comparison and its value for one dataset column.
 */
package kd.epm.far.business.common.dataset.dto;

import java.io.Serializable;

/**
 * A filter on a dataset column: a comparison ("=", ">=", "<=", ">", "<", "like", or "in" with the
 * values joined by ";") and its value.
 */
public class DatasetFilterVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String condition;
    /**
     * For "in", the values are joined into one string, e.g. "A;B;C" for the three values A, B and
     * C.
     */
    private String value;

    /**
     * The no-argument constructor lets bean-based JSON readers create the object before setting
     * its fields.
     */
    public DatasetFilterVo() {
    }

    public DatasetFilterVo(String condition, String value) {
        this.condition = condition;
        this.value = value;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
