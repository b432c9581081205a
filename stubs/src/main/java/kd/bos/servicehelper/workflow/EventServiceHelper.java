// Stand-in of the host platform: fires a business event to its subscribers; the call is logged.
package kd.bos.servicehelper.workflow;

public class EventServiceHelper {
	public static void triggerEventSubscribe(String eventNumber, String variables) {
		// Only logged; no subscriber runs, unlike the platform.
		System.err.println("[event] " + eventNumber + " " + variables);
	}
}
