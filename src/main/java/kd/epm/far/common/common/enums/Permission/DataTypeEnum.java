/*
 * Holds the same three permission levels as PermEnum, but as texts "1" to "3". It shares its
 * simple name with the field-type DataTypeEnum in the enums package, so imports must name the
 * right package.
 */
package kd.epm.far.common.common.enums.Permission;

/**
 * The permissions a permission class gives a user on an object (field "permission" of the
 * fidm_permclass entries).
 */
public enum DataTypeEnum {
    /** No permission. */
    NONE("1"),
    /** Read only. */
    READ("2"),
    /** Read and write. */
    WRITE("3");

    private final String index;

    DataTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
