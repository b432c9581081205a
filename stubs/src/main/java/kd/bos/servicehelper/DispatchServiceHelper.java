// Stand-in of the host platform: calls a remote service. The stand-ins of the services live in
// the package stubs.services, one class per service, named after it; the call is logged.
package kd.bos.servicehelper;

import java.lang.reflect.Method;
import java.util.Arrays;

public class DispatchServiceHelper {
	public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
		System.err.println("[service] " + cloudId + "/" + appId + "/" + serviceName + "." + methodName + Arrays.deepToString(paras));
		Object service;
		try {
			// cloudId and appId only go to the log here; the platform routes the call remotely by
			// them.
			service = Class.forName("stubs.services." + serviceName).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new UnsupportedOperationException("no stand-in for service " + cloudId + "/" + appId + "/" + serviceName, e);
		}
		for (Method method : service.getClass().getMethods()) {
			if (method.getName().equals(methodName) && method.getParameterCount() == paras.length) {
				try {
					return method.invoke(service, paras);
				} catch (java.lang.reflect.InvocationTargetException e) {
					throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
							: new IllegalStateException(e.getCause());
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		throw new UnsupportedOperationException("service " + serviceName + " has no method " + methodName);
	}
}
