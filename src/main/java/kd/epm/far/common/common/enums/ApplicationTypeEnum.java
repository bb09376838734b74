/*
 * Maps app numbers to the apps the plug-ins run under. getEnumByNumber and its alias
 * getApplication match case-insensitively; isEBOrBGMDOrBGBDOrBGMByApp tests a separate,
 * case-sensitive group of numbers.
 */
package kd.epm.far.common.common.enums;

/**
 * The apps that run the far plug-ins: the app number and the app sign (OIndex) under which
 * per-app data, such as the remembered model, is kept.
 */
public enum ApplicationTypeEnum {
    FIDM("fidm", "1"),
    FAR("far", "2"),
    CM("bcm", "3"),
    RPT("rpt", "4"),
    EMR("emr", "5"),
    BGMD("bgmd", "6");

    public final String appnum;
    /**
     * One distinct text per app; it is the sign under which that app's data is kept apart.
     */
    private final String oIndex;

    ApplicationTypeEnum(String appnum, String oIndex) {
        this.appnum = appnum;
        this.oIndex = oIndex;
    }

    public String getAppnum() {
        return appnum;
    }

    public String getOIndex() {
        return oIndex;
    }

    /**
     * The app of an app number; the disclosure app for a form opened from the EPM cloud's own app
     * ("epm"), null when it is none of these.
     */
    public static ApplicationTypeEnum getEnumByNumber(String number) {
        // Checked before the loop because no constant has "epm" as its number; "EPM" also gives
        // FIDM.
        if ("epm".equalsIgnoreCase(number)) {
            return FIDM;
        }
        for (ApplicationTypeEnum value : values()) {
            // Case-insensitive, so "BCM" gives CM. A null number matches nothing, and the method
            // returns null.
            if (value.appnum.equalsIgnoreCase(number)) {
                return value;
            }
        }
        return null;
    }

    /**
     * The app of an app number, as getEnumByNumber.
     */
    public static ApplicationTypeEnum getApplication(String number) {
        return getEnumByNumber(number);
    }

    /**
     * Whether an app number is one of the EPM budgeting apps: eb, bgmd, bgbd or bgm.
     */
    public static boolean isEBOrBGMDOrBGBDOrBGMByApp(String number) {
        // Case-sensitive, unlike getEnumByNumber: "eb" gives true and "EB" gives false. A null
        // number gives false.
        return "eb".equals(number) || BGMD.appnum.equals(number) || "bgbd".equals(number) || "bgm".equals(number);
    }
}
