// Stand-in of the host platform: message resources; the given text is the text shown.
package kd.bos.dataentity.resource;

public class ResManager {
	public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
		return text;
	}
}
