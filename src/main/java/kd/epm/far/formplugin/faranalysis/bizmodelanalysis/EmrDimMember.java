/*
 * Serializable bean; scope is a primitive int, so an unset scope reads as zero, while number and
 * name stay null until set.
 */
package kd.epm.far.formplugin.faranalysis.bizmodelanalysis;

import java.io.Serializable;

/**
 * 管报维度成员选择结果中的一个成员：编码、名称和范围（RangeEnum 的值）。
 */
public class EmrDimMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;

    private String name;

    private int scope;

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

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }
}
