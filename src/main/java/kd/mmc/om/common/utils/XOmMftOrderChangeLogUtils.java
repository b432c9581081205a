package kd.mmc.om.common.utils;

import java.util.Date;
import java.util.Map;

import kd.bd.mpdm.common.stockchange.utils.ChangeConfigUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Change logs (om_xmftorderlog) of order change bills (om_xmftorder).
 */
public class XOmMftOrderChangeLogUtils {

	/**
	 * The change seq counts the changes of one order row: the logs of other change bills on that
	 * row, then the rows already logged in this batch (addSeqMap, keyed by the order row id); a new
	 * row, not yet on the order, starts at 1.
	 *
	 * @return a new change log record of the change bill's row
	 */
	public static DynamicObject makeUpXMftorderChangeLog(String changeStatus, DynamicObject xBill,
			DynamicObject xBillEntry, Map<String, Integer> addSeqMap, Date beginBookDate) {
		String srcEntryId = xBillEntry.getString("srcbillentryid");
		// A change row without srcbillentryid adds a row that is not yet on the order.
		boolean newRow = srcEntryId == null || srcEntryId.isEmpty();
		// A new row starts from 0 and never queries or updates the batch map.
		Integer changeSeq = newRow ? Integer.valueOf(0) : addSeqMap.get(srcEntryId);
		if (changeSeq == null) {
			QFilter filter = new QFilter("srcbillentryid", "=", srcEntryId);
			filter.and(new QFilter("xbillid", "!=", xBill.getPkValue()));
			// This counts the logs of this order row written by other change bills; this bill's
			// own logs are excluded.
			changeSeq = QueryServiceHelper.query("om_xmftorderlog", "id", filter.toArray()).size();
		}
		// E.g. two earlier logs give seq 3. The next row of the batch on the same order row then
		// gets 4 from the map.
		changeSeq++;
		if (!newRow) {
			addSeqMap.put(srcEntryId, changeSeq);
		}
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("om_xmftorderlog");
		// The configured entry fields are copied first, so the fields set below override any
		// copied value of the same name.
		for (String field : ChangeConfigUtils.getAllEntryFields("om_xmftorder", "treeentryentity")) {
			log.set(field, xBillEntry.get(field));
		}
		log.set("xbillid", xBill.getPkValue());
		log.set("xbillno", xBill.getString("billno"));
		log.set("xbillentryid", xBillEntry.getPkValue());
		log.set("srcbillid", xBillEntry.getString("srcbillid"));
		log.set("srcbillno", xBillEntry.getString("srcbillno"));
		log.set("srcbillentryid", srcEntryId);
		log.set("changetype", xBillEntry.getString("changetype"));
		log.set("changestatus", changeStatus);
		log.set("changeseq", changeSeq);
		log.set("beginbookdate", beginBookDate);
		return log;
	}
}
