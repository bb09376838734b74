/*
 * Each constant pairs the picker value with its index. getRangeByVal is the only lookup, by picker
 * value, and it never returns null.
 */
package kd.epm.far.business.emr.base;

/**
 * The member ranges of the EMR member pickers (the "range" they send: 0 to 5) and the RangeEnum
 * value (index) each stands for.
 */
public enum EMRRangeEnum {
    /** The member itself. */
    SELF(0, 10),
    /** Its children. */
    CHILD(1, 20),
    /** The member and all members below it. */
    SELF_DESCENDANT(2, 30),
    /** The member and its children. */
    SELF_CHILD(3, 40),
    /** All members below it. */
    DESCENDANT(4, 50),
    /** The leaf members below it. */
    BASE(5, 60);

    private final int val;
    private final int index;

    EMRRangeEnum(int val, int index) {
        this.val = val;
        this.index = index;
    }

    public int getVal() {
        return val;
    }

    public int getIndex() {
        return index;
    }

    /** The range of a picker value; the member itself for none or an unknown one. */
    public static EMRRangeEnum getRangeByVal(Integer val) {
        for (EMRRangeEnum range : values()) {
            // A null or unknown value matches nothing: for example, 4 gives DESCENDANT (index 50),
            // while 7 and null both fall back to SELF.
            if (val != null && range.val == val) {
                return range;
            }
        }
        return SELF;
    }
}
