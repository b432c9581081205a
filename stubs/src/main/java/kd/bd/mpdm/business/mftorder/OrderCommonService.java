// Stand-in of the master-data app: look-ups of manufacturing orders for their change bills.
package kd.bd.mpdm.business.mftorder;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class OrderCommonService {

	/**
	 * @return the orders that hold the given entry rows
	 */
	public static DynamicObject[] queryManuBills(Set<Long> orderEntryIds, String orderEntity) {
		throw new UnsupportedOperationException("issue 8: OrderCommonService.queryManuBills");
	}

	public static DynamicObject matchEntryInfo(DynamicObject xBillEntry, DynamicObjectCollection xBillEntries) {
		throw new UnsupportedOperationException("issue 8: OrderCommonService.matchEntryInfo");
	}
}
