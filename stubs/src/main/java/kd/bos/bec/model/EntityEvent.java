// Stand-in of the host platform: the event of an operation done on bills: the operation key and the bills' ids.
package kd.bos.bec.model;

import java.util.List;

public class EntityEvent extends KDBizEvent {
	private final String operation;
	private final List<String> businesskeys;

	public EntityEvent(Long eventId, String operation, List<String> businesskeys) {
		super(eventId);
		this.operation = operation;
		this.businesskeys = businesskeys;
	}

	public String getOperation() {
		return operation;
	}

	public List<String> getBusinesskeys() {
		return businesskeys;
	}
}
