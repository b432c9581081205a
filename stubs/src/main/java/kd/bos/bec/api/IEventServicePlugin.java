// Stand-in of the host platform: a service subscribed to business events.
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {
	Object handleEvent(KDBizEvent evt);
}
