/*
 * Pairs an operator value with the label shown for it.
 */
package kd.epm.far.business.common.dataset.dto;

import java.io.Serializable;

/**
 * A comparison operator offered for dataset column filters: its value and label.
 */
public class FilterVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String value;
    private String label;

    /**
     * The only constructor, and the class has no setters, so value and label never change after
     * construction.
     */
    public FilterVo(String value, String label) {
        this.value = value;
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }
}
