// Stand-in of the master-data app: distributed locks by key.
package kd.bd.mpdm.common.utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dlock.DLock;

public class MmcLockHelper {

	/**
	 * @return key -> lock, one per key
	 */
	public static Map<String, DLock> createDLocks(Set<String> keys, boolean reentrant) {
		Map<String, DLock> locks = new LinkedHashMap<>();
		for (String key : keys) {
			locks.put(key, new DLock(key));
		}
		return locks;
	}

	/**
	 * @return the locks taken within the wait
	 */
	public static Map<String, DLock> tryDLocks(Map<String, DLock> locks, long waitMillis) {
		Map<String, DLock> taken = new LinkedHashMap<>();
		for (Map.Entry<String, DLock> e : locks.entrySet()) {
			if (e.getValue().tryLock(waitMillis)) {
				taken.put(e.getKey(), e.getValue());
			}
		}
		return taken;
	}

	public static void unDLocks(List<DLock> locks) {
		for (DLock lock : locks) {
			lock.unlock();
		}
	}
}
