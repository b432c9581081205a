// Stand-in of the host platform: after a successful operation, the event services bound to the
// entity and operation in metadata.json ("events": {entity: {opKey: [class...]}}) get an EntityEvent.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;

public final class Events {
	private Events() {
	}

	public static void afterOperation(String entity, String opKey, List<Object> pks) {
		List<String> services = Metadata.list("events", entity, opKey);
		if (services.isEmpty() || pks.isEmpty()) {
			return;
		}
		List<String> keys = new ArrayList<>();
		for (Object pk : pks) {
			keys.add(String.valueOf(pk));
		}
		for (String name : services) {
			EntityEvent event = new EntityEvent(Store.get().nextId(), opKey, keys);
			System.err.println("[event] " + entity + " " + opKey + " " + keys + " -> " + name);
			IEventServicePlugin service = Operations.newInstance(name);
			try {
				service.handleEvent(event);
			} catch (RuntimeException e) {
				// The host runs event services after the operation: their failure is logged, the operation stands.
				System.err.println("[event] " + name + " failed: " + e.getMessage());
			}
		}
	}
}
