// Stand-in of the master-data app: the change logs of manufacturing orders.
package kd.bd.mpdm.business.mftorder;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class MftorderChangeLogUtils {

	/**
	 * Marks the change bill's logs executed.
	 */
	public static void updateChangeLog(DynamicObject xBill, Map<Long, Date> bookDates, String logEntity,
			String orderEntity) {
		throw new UnsupportedOperationException("issue 8: MftorderChangeLogUtils.updateChangeLog");
	}
}
