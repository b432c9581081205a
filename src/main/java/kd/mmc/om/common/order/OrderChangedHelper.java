package kd.mmc.om.common.order;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Follow-up of a changed outsourcing order.
 */
public class OrderChangedHelper {

	/**
	 * Brings the process plans of the orders in line with their changed rows: quantity and plan
	 * dates of the order row the plan was made for (mftentryseq).
	 */
	public static void updateManftechBill(Object[] orderIds) {
		// The plans of all orders are collected and saved in one call at the end.
		List<DynamicObject> plans = new ArrayList<>();
		for (Object orderId : orderIds) {
			DynamicObject order = BusinessDataServiceHelper.loadSingle(orderId, "om_mftorder");
			// Ids with no order are skipped rather than failing the whole batch.
			if (order == null) {
				continue;
			}
			for (DynamicObject row : order.getDynamicObjectCollection("treeentryentity")) {
				// One query is made per order row. A row may have several plans, and all of them
				// get the row's values.
				for (DynamicObject plan : BusinessDataServiceHelper.load("om_mfttechnics", "id",
						new QFilter[] { new QFilter("mftentryseq", "=", row.getPkValue()) })) {
					plan.set("qty", row.get("qty"));
					plan.set("baseqty", row.get("baseqty"));
					// The order's begin and end dates go to the plan's start and finish fields.
					plan.set("planstarttime", row.get("planbegintime"));
					plan.set("planfinishtime", row.get("planendtime"));
					plans.add(plan);
				}
			}
		}
		SaveServiceHelper.save(plans.toArray(new DynamicObject[0]));
	}
}
