/*
 * Integer codes 1 to 3 for variable value types. getStringCode gives the same code as text, which
 * is the form ParamData keeps isDim and valuetype in.
 */
package kd.epm.far.business.far.enums;

/**
 * The value types of a variable or parameter of an analysis (valuetype; isDim of a dimension
 * parameter: TEXT for one member, NUMBER for several); the codes of DmVariableTypeEnum.
 */
public enum VariableTypeEnum {
    TEXT(1),
    NUMBER(2),
    DIM(3);

    private final int code;

    VariableTypeEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getStringCode() {
        return String.valueOf(code);
    }
}
