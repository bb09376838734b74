/*
 * Holds the texts of the special member variables and tests text against them, ignoring case. The
 * contains tests match anywhere in the text, so offsets and scopes built on $Cur also pass, while
 * the equals tests need the whole text to match.
 */
package kd.epm.far.business.common.dataset.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The special member variables of dataset expressions: $Cur (the current member), $Curs (the
 * current members) and $All (all members).
 */
public class DatasetSpecialVarHelper {

    public static final String CUR = "$Cur";

    public static final String ALL = "$All";

    public static final String CURS = "$Curs";

    /** The member texts that stand for a parameter of the dataset rather than for members. */
    public static final Set<String> params = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(CUR, CURS)));

    /** Whether a text names the current member ("$Cur", also within "$Curs"), in any case. */
    public static boolean isContainCurVar(String text) {
        // A null text gives false rather than throwing; "{$CUR-1}" lowercases to hold "$cur" and
        // so gives true.
        return text != null && text.toLowerCase().contains(CUR.toLowerCase());
    }

    /** Whether a text names the current members ("$Curs"), in any case. */
    public static boolean isContainCursVar(String text) {
        return text != null && text.toLowerCase().contains(CURS.toLowerCase());
    }

    /**
     * Unlike the contains tests, "$Cur-1" and "$Curs" give false here.
     */
    public static boolean isEqualsCurVar(String number) {
        return CUR.equalsIgnoreCase(number);
    }

    public static boolean isEqualsAllVar(String number) {
        return ALL.equalsIgnoreCase(number);
    }
}
