// Stand-in of the host platform: the current user.
package kd.bos.servicehelper.user;

public class UserServiceHelper {
	public static long getCurrentUserId() {
		throw new UnsupportedOperationException("issue 4: current user");
	}
}
