/*
 * Gives each permission level its stored integer. Values rise with the permission granted: EDIT
 * (3) is above READONLY (2), which is above NOPERM (1).
 */
package kd.epm.far.common.common.enums;

/**
 * The permissions of a permission class as numbers (the "permission" of the fidm_permclass
 * entries): 1 none, 2 read only, 3 read and write.
 */
public enum PermEnum {
    NOPERM(1),
    READONLY(2),
    EDIT(3);

    private final int value;

    PermEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
