/*
 * Lists the three import modes, each with the string code that codeOf maps back to a constant.
 */
package kd.epm.far.formplugin.common.imp;

public enum ImportOperateType {
    NEW("new"),
    OVERRIDE("override"),
    OVERRIDENEW("overridenew");

    private String code;

    ImportOperateType(String code) {
        this.code = code;
    }

    public static ImportOperateType codeOf(String code) {
        // Matching is exact and case-sensitive; an unknown or null code raises
        // IllegalArgumentException.
        for (ImportOperateType type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        throw new IllegalArgumentException("invalide import operate type: " + code);
    }

    public String getCode() {
        return code;
    }
}
