// Stand-in of the host platform: a logger.
package kd.bos.logging;

/**
 * Only the two error methods are declared here; the platform's logger also has methods such as
 * info, warn and debug.
 */
public interface Log {
	void error(String message);

	void error(Throwable t);
}
