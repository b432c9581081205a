// Stand-in of the host platform: the current user.
package kd.bos.servicehelper.user;

public class UserServiceHelper {
	/** The runner's current user: its --user ID option, kept for the run in the system property runner.user (0 when none). */
	public static long getCurrentUserId() {
		return Long.getLong("runner.user", 0L);
	}
}
