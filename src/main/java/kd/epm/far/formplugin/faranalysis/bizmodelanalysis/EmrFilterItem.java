/*
 * Serializable bean whose values are plain strings set by callers; the dim flag marks whether
 * emrF7Result carries a member selection.
 */
package kd.epm.far.formplugin.faranalysis.bizmodelanalysis;

import java.io.Serializable;

/**
 * 业务模型分析过滤区的一行：字段编码、与上一行的连接、条件和值；维度字段带成员选择结果。
 */
public class EmrFilterItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;

    private String link;

    private String condition;

    private String value;

    /**
     * Primitive flag, false unless set, so a row counts as not a dimension by default.
     */
    private boolean dim;

    /**
     * Stays null unless set; nothing here ties it to the dim flag, so callers must keep the two
     * consistent.
     */
    private EmrF7Result emrF7Result;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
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

    public boolean isDim() {
        return dim;
    }

    public void setDim(boolean dim) {
        this.dim = dim;
    }

    public EmrF7Result getEmrF7Result() {
        return emrF7Result;
    }

    public void setEmrF7Result(EmrF7Result emrF7Result) {
        this.emrF7Result = emrF7Result;
    }
}
