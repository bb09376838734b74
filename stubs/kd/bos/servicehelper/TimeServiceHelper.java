package kd.bos.servicehelper;

import java.util.Date;

/** Host stand-in: the server's time. */
public class TimeServiceHelper {

    public static Date now() {
        return new Date();
    }

    /** The pattern dates and times are shown with. */
    public static String getDateTimeFormatString() {
        return "yyyy-MM-dd HH:mm:ss";
    }
}
