package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

/**
 * Host stand-in for the licence service. This platform holds no licence: every check refuses, and
 * nothing sets it otherwise.
 */
public class LicenseServiceHelper {
    private static final String NO_LICENSE = "No licence is available for this product.";

    public static LicenseCheckResult checkByAppAndBizObj(String appId, String bizObj, Long userId) {
        return new LicenseCheckResult(false, NO_LICENSE);
    }

    public static LicenseCheckResult checkPerformGroup(String group) {
        return new LicenseCheckResult(false, NO_LICENSE);
    }

    /** The licensed product version; with no licence the checks above still decide, and refuse. */
    public static String getProductVersion() {
        return "2.0";
    }
}
