/*
 * Names each system parameter by its number; getNumber returns the same text as the constant's
 * name, so FIDM06 yields "FIDM06".
 */
package kd.epm.far.business.common.enums;

/**
 * The disclosure system parameters by number.
 */
public enum ConfigsettingEnum {
    /** Cooperative editing of documents in the web editor. */
    FIDM06("FIDM06"),
    /** Check that forms are not opened through a direct hyperlink. */
    FIDM07("FIDM07");

    private final String number;

    ConfigsettingEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
