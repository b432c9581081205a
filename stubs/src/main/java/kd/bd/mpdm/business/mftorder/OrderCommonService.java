// Stand-in of the master-data app: look-ups of manufacturing orders for their change bills.
package kd.bd.mpdm.business.mftorder;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrderCommonService {

	/**
	 * @return the orders that hold the given entry rows
	 */
	public static DynamicObject[] queryManuBills(Set<Long> orderEntryIds, String orderEntity) {
		return BusinessDataServiceHelper.load(orderEntity, "id",
				new QFilter[] { new QFilter("treeentryentity.id", "in", orderEntryIds) });
	}

	/**
	 * @return the row whose dates the change row follows: its parent (main product) row when it
	 *         has one in the bill, else the row itself
	 */
	public static DynamicObject matchEntryInfo(DynamicObject xBillEntry, DynamicObjectCollection xBillEntries) {
		long pid = xBillEntry.getLong("pid");
		for (DynamicObject row : xBillEntries) {
			if (pid != 0L && pid == row.getLong("id")) {
				return row;
			}
		}
		return xBillEntry;
	}
}
