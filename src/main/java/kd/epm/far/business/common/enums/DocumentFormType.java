/*
 * Lists the form kinds the WPS plug-in can open, and resolves a stored type string back to its
 * constant.
 */
package kd.epm.far.business.common.enums;

/**
 * The forms whose documents the WPS client plug-in opens through the middle page; Default is a
 * page given by its own url.
 */
public enum DocumentFormType {
    Default("default"),
    Template("template"),
    Report("report");

    private final String type;

    DocumentFormType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /** The form type of a type string; null when none has it. */
    public static DocumentFormType getByType(String type) {
        // Matching is exact and case-sensitive, so "Report" finds nothing; a null type matches no
        // constant and also gives null.
        for (DocumentFormType value : values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }
}
