package kd.epm.far.business.far.calculate;

import java.util.regex.Pattern;

/**
 * Checks of the numbers that dataset calculations take.
 */
public class CalculateHelper {

    private static final Pattern POSITIVE_INTEGER = Pattern.compile("^\\+?0*[1-9]\\d*$");

    /** Whether a text is a positive integer; with trim, surrounding blanks are ignored. */
    public static boolean isPositiveInteger(String text, boolean trim) {
        if (text == null) {
            return false;
        }
        return POSITIVE_INTEGER.matcher(trim ? text.trim() : text).matches();
    }
}
