// Stand-in of the master-data app: the change logs of manufacturing orders.
package kd.bd.mpdm.business.mftorder;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MftorderChangeLogUtils {

	/**
	 * Marks the change bill's logs executed (changestatus B); a log without a begin book date takes
	 * the one of its change row's order row.
	 */
	public static void updateChangeLog(DynamicObject xBill, Map<Long, Date> bookDates, String logEntity,
			String orderEntity) {
		DynamicObject[] logs = BusinessDataServiceHelper.load(logEntity, "id",
				new QFilter[] { new QFilter("xbillid", "=", xBill.getPkValue()) });
		for (DynamicObject log : logs) {
			log.set("changestatus", "B");
			log.set("executetime", new Date());
			if (log.get("beginbookdate") == null && bookDates != null) {
				log.set("beginbookdate", bookDates.get(log.getLong("xbillentryid")));
			}
		}
		SaveServiceHelper.save(logs);
	}
}
