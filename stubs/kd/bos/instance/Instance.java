package kd.bos.instance;

/** Host stand-in: the running instance of the platform; its app name is the "appName" setting. */
public class Instance {

    public static String getAppName() {
        return System.getProperty("appName", "host");
    }
}
