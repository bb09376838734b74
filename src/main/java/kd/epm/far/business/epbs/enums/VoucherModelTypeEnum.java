/*
 * Maps the index stored by the voucher-type combo to the number of the voucher type. Callers go
 * from index to constant through getByIndex and then read the number from the constant.
 */
package kd.epm.far.business.epbs.enums;

/**
 * The types of the vouchers a dataset reads (the "vouchertype" combo): the combo index and the
 * number of the voucher type (type.number of epdm_dm).
 */
public enum VoucherModelTypeEnum {
    /** General ledger vouchers. */
    GL("1", "GL"),
    /** Consolidation vouchers. */
    BCM("2", "BCM");

    /**
     * Private and without a getter; only getByIndex reads it.
     */
    private final String index;
    private final String number;

    VoucherModelTypeEnum(String index, String number) {
        this.index = index;
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /** The type of a combo index; null when none has it. */
    public static VoucherModelTypeEnum getByIndex(String index) {
        // Scans the two constants in order. Because the comparison is value.index.equals(index), a
        // null argument finds nothing and returns null instead of throwing; for example, "2" gives
        // BCM.
        for (VoucherModelTypeEnum value : values()) {
            if (value.index.equals(index)) {
                return value;
            }
        }
        return null;
    }
}
