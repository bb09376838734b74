package kd.epm.far.business.fidm.util;

import java.util.List;

/**
 * Conversions and checks of values.
 */
public class TypeUtils {

    /**
     * Whether the list holds the text, case ignored.
     */
    public static boolean containsIgnore(List<String> texts, String text) {
        return texts.stream().anyMatch(t -> t.equalsIgnoreCase(text));
    }
}
