/*
 * Holds the stored status text of a disabled dimension member, "0", so that member queries can
 * filter on it through a constant.
 */
package kd.epm.far.common.common.enums.dimension;

/**
 * The status of a dimension member (status of the member trees).
 */
public enum OrgStoreStatusEnum {
    /** A disabled member: left out of member choices. */
    DISABLE("0");

    private final String value;

    OrgStoreStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
