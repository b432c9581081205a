// Stand-in of the master-data app: distributed locks by key.
package kd.bd.mpdm.common.utils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dlock.DLock;

public class MmcLockHelper {

	/**
	 * @return key -> lock, one per key
	 */
	public static Map<String, DLock> createDLocks(Set<String> keys, boolean reentrant) {
		throw new UnsupportedOperationException("issue 10: MmcLockHelper.createDLocks");
	}

	/**
	 * @return the locks taken within the wait
	 */
	public static Map<String, DLock> tryDLocks(Map<String, DLock> locks, long waitMillis) {
		throw new UnsupportedOperationException("issue 10: MmcLockHelper.tryDLocks");
	}

	public static void unDLocks(List<DLock> locks) {
		throw new UnsupportedOperationException("issue 10: MmcLockHelper.unDLocks");
	}
}
