// Stand-in of the host platform: system parameters; here read from JVM system properties.
package kd.bos.servicehelper.parameter;

public class SystemParamServiceHelper {
	/** Whether messages show stack traces: -Dkd.bos.showStackTrace=true. */
	public static boolean isShowStackTrace() {
		return Boolean.getBoolean("kd.bos.showStackTrace");
	}
}
