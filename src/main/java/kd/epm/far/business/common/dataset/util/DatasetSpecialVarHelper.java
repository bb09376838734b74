package kd.epm.far.business.common.dataset.util;

/**
 * The special member variables of dataset expressions: $Cur (the current member), $Curs (the
 * current members) and $All (all members).
 */
public class DatasetSpecialVarHelper {

    public static final String CUR = "$Cur";

    public static final String ALL = "$All";

    public static boolean isEqualsCurVar(String number) {
        return CUR.equalsIgnoreCase(number);
    }

    public static boolean isEqualsAllVar(String number) {
        return ALL.equalsIgnoreCase(number);
    }
}
