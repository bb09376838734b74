/*
 * Holds the numbers of the year and period dimensions of consolidation models. It also passes a
 * stored member model through unchanged as the member entity to read.
 */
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

    /**
     * The member entity that a dimension's stored member model names today; the models of this
     * version name their member entities directly, so it is the stored one.
     */
    public static String getNewEntityNum(String memberModel) {
        // The value is returned as given, so a null member model gives null.
        return memberModel;
    }
}
