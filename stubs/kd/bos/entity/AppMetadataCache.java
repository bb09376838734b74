package kd.bos.entity;

/** Host stand-in: app metadata; the stand-in platform's app id is the app's number. */
public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }
}
