// Stand-in of the host platform: array helpers.
package kd.bos.dataentity.utils;

public class ArrayUtils {
	public static Long[] toObject(long[] values) {
		Long[] boxed = new Long[values.length];
		for (int i = 0; i < values.length; i++) {
			boxed[i] = values[i];
		}
		return boxed;
	}
}
