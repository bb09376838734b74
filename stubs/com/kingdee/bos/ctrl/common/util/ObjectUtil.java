package com.kingdee.bos.ctrl.common.util;

import java.util.Objects;

/** Host stand-in: the platform's object helpers. */
public class ObjectUtil {
    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
