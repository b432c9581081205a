// Stand-in of the host platform: a named distributed lock.
package kd.bos.dlock;

public class DLock {
}
