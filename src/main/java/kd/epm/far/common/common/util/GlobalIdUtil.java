/*
 * Gets new long ids from the platform's global id generator through one shared entry point.
 */
package kd.epm.far.common.common.util;

import kd.bos.servicehelper.DBServiceHelper;

/**
 * New ids for data the product creates itself.
 */
public class GlobalIdUtil {

    public static long genGlobalLongId() {
        return DBServiceHelper.genGlobalLongId();
    }
}
