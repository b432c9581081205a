// Stand-in of the host platform: loggers that write to stderr.
package kd.bos.logging;

public class LogFactory {
	public static Log getLog(Class<?> type) {
		String name = type.getSimpleName();
		return new Log() {
			public void error(String message) {
				System.err.println("[error] " + name + ": " + message);
			}

			public void error(Throwable t) {
				error(String.valueOf(t));
			}
		};
	}
}
