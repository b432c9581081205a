// Stand-in of the host platform: after a successful operation, the event services bound to the
// entity and operation in metadata.json get an EntityEvent.
package kd.bos.host;

import java.util.List;

public final class Events {
	private Events() {
	}

	public static void afterOperation(String entity, String opKey, List<Object> pks) {
		if (!Metadata.section("events").containsKey(entity)) {
			return;
		}
		throw new UnsupportedOperationException("issue 10: entity events of " + entity);
	}
}
