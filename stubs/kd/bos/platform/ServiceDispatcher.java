/*
 * Stand-in for the platform's microservice dispatch: runs the named service class inside this
 * JVM, calling its method that takes the parameters.
 */
package kd.bos.platform;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

public class ServiceDispatcher {

    public static Object invoke(String serviceName, String methodName, Map<String, Object> params) {
        try {
            Class<?> service = Class.forName(serviceName);
            return service.getMethod(methodName, Map.class).invoke(service.getDeclaredConstructor().newInstance(), params);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot call " + serviceName + "." + methodName + ": " + e, e);
        }
    }
}
