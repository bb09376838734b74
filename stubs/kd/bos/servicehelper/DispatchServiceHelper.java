package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Host stand-in: calls a service of another app. The service is the stand-in class of that name in
 * kd.bos.host.service; the call runs its public static method of that name and parameter count.
 */
public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        try {
            Class<?> service = Class.forName("kd.bos.host.service." + serviceName);
            for (Method m : service.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
                    return m.invoke(null, params);
                }
            }
            throw new IllegalArgumentException("no method " + methodName + " on " + serviceName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no service " + serviceName + " of " + cloudId + "/" + appId, e);
        }
    }
}
