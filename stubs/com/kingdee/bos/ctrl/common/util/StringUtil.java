package com.kingdee.bos.ctrl.common.util;

import java.util.Objects;

/** Host stand-in: the platform's string helpers. */
public class StringUtil {
    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }
}
