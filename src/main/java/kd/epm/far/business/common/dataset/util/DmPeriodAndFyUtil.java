/*
 * Tells whether a member string is the current member shifted by a signed whole offset, by
 * matching one shared precompiled pattern.
 */
package kd.epm.far.business.common.dataset.util;

import java.util.regex.Pattern;

/**
 * The current-period members of dataset expressions that move the current year or period by an
 * offset, such as "$Cur-1" or "$Cur+3".
 */
public class DmPeriodAndFyUtil {

    private static final Pattern CUR_OFFSET = Pattern.compile("^\\$cur[+-]\\d+$", Pattern.CASE_INSENSITIVE);

    /** Whether a member is the current member moved by an offset. */
    public static boolean validCur(String member) {
        // The input is trimmed first, so " $CUR+12 " matches, while "$Cur" alone, "$Cur+" or
        // "$Cur+1.5" do not; null gives false.
        return member != null && CUR_OFFSET.matcher(member.trim()).matches();
    }
}
