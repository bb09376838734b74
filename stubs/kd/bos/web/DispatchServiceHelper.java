package kd.bos.web;

/**
 * Host stand-in: calls a service of the platform on the instance of an app; the stand-in runs the
 * services in this process, as kd.bos.servicehelper.DispatchServiceHelper does.
 */
public class DispatchServiceHelper {

    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... params) {
        return kd.bos.servicehelper.DispatchServiceHelper.invokeBizService("bos", appId, serviceName, methodName, params);
    }
}
