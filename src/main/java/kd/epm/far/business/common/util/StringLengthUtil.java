/*
 * Shortens over-long names for captions.
 */
package kd.epm.far.business.common.util;

/**
 * Shortens texts for captions.
 */
public class StringLengthUtil {

    /** The name cut to the length with "..." after it when it is longer; null stays null. */
    public static String cropNameString(String name, int length) {
        if (name == null || name.length() <= length) {
            return name;
        }
        // For example, "ABCDEFG" with length 3 gives "ABC...", so the result can be up to three
        // characters longer than length.
        return name.substring(0, length) + "...";
    }
}
