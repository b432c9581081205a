// Stand-in of the remote service bd/mpdm/IMftOrderService: recalculates the used quantity of order
// rows in the master-data app; nothing here reads it back, so the call is only logged.
package stubs.services;

import java.util.List;

public class IMftOrderService {
	public Object batchCulUseQtyByOrderEntryId(List<Long> orderEntryIds, String entity) {
		System.err.println("[service] used qty of " + entity + " rows " + orderEntryIds + " recalculated");
		return null;
	}
}
