package kd.epm.far.business.common.enums;

/**
 * Dimensions of the consolidation (BCM) models, by number.
 */
public enum DmDimMemberEntityEnum {
    BCM_YEAR("Year"),
    BCM_PERIOD("Period");

    private final String number;

    DmDimMemberEntityEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
