/*
 * Narrows a set of completion bill ids to those whose entry rows point at an outsourcing order. It
 * runs two queries: one reads each bill's entry-row order ids (billentry.manubillid), the other
 * keeps the order ids that exist in om_mftorder. A second pass over the first query's rows then
 * picks out the bill ids.
 */
package kd.mmc.om.common.inbill;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Helpers for the completion (stock-in) bills of outsourced orders.
 */
public class OmInBillHelper {

	/**
	 * @return the ids among billIds that are completion bills of outsourced orders
	 */
	public static Set<Long> filterOpmBill(Set<Long> billIds) {
		// One bill can give several rows here, each with its own manubillid, so these rows are
		// read twice: once to gather order ids and once to decide which bills to keep.
		DynamicObjectCollection rows = QueryServiceHelper.query("im_mdc_omcmplinbill", "id,billentry.manubillid",
				new QFilter[] { new QFilter("id", "in", billIds) });
		Set<Long> orderIds = new HashSet<>();
		for (DynamicObject row : rows) {
			orderIds.add(row.getLong("billentry.manubillid"));
		}
		Set<Long> omOrderIds = new HashSet<>();
		for (DynamicObject order : QueryServiceHelper.query("om_mftorder", "id", new QFilter[] { new QFilter("id", "in", orderIds) })) {
			omOrderIds.add(order.getLong("id"));
		}
		// A bill is kept if any one of its rows names an existing order, and the set removes
		// repeated bill ids.
		Set<Long> result = new HashSet<>();
		for (DynamicObject row : rows) {
			if (omOrderIds.contains(row.getLong("billentry.manubillid"))) {
				result.add(row.getLong("id"));
			}
		}
		return result;
	}
}
