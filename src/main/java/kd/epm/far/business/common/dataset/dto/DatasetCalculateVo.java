/*
 * Holds one calculated column of a dataset as a bean that travels inside DatasetEntityVo.
 */
package kd.epm.far.business.common.dataset.dto;

import java.io.Serializable;

/**
 * A calculated column of a dataset: its number, name and expression over the other columns.
 */
public class DatasetCalculateVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private String name;
    private String expression;
    /**
     * Ordering key set by the caller; nothing in this class keeps it unique or in order.
     */
    private int seq;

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

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
