// Stand-in of the host platform: a named distributed lock, held in this process.
package kd.bos.dlock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DLock {
	private static final Set<String> HELD = ConcurrentHashMap.newKeySet();
	private final String key;
	private boolean locked;

	public DLock(String key) {
		this.key = key;
	}

	public synchronized boolean tryLock(long waitMillis) {
		long end = System.currentTimeMillis() + waitMillis;
		while (!locked && !(locked = HELD.add(key)) && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return locked;
	}

	public synchronized void unlock() {
		if (locked) {
			HELD.remove(key);
			locked = false;
		}
	}
}
