// Stand-in of the remote service mmc/om/MftstockAutoPushService: creates the collaborative component
// list (pur_modulelist, audited) of each order entry from its audited om_mftstock; an order entry
// whose supplier has no business partner (bizpartner) to collaborate with fails the call.
package stubs.services;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MftstockAutoPushService {

	public Map<String, Object> mftstockAutoPushByOrderEntryIds(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<>();
		StringJoiner errors = new StringJoiner("; ");
		for (Object orderEntryId : (Collection<?>) param.get("orderEntryIds")) {
			for (DynamicObject stock : BusinessDataServiceHelper.load("om_mftstock", "id", new QFilter[] {
					new QFilter("orderentryid", "=", orderEntryId), new QFilter("billstatus", "=", "C") })) {
				DynamicObject supplier = stock.getDynamicObject("orderentryid").getDynamicObject("supplier");
				if (supplier == null || supplier.getDynamicObject("bizpartner") == null) {
					errors.add("the supplier of order entry " + orderEntryId + " has no business partner to collaborate with");
					continue;
				}
				DynamicObject list = BusinessDataServiceHelper.newDynamicObject("pur_modulelist");
				list.set("billno", stock.getString("billno"));
				list.set("billstatus", "C");
				list.set("orderentryid", stock.get("orderentryid"));
				list.set("supplier", supplier);
				list.set("bizpartner", supplier.get("bizpartner"));
				list.set("srcbillid", stock.getPkValue());
				DynamicObjectCollection rows = list.getDynamicObjectCollection("entryentity");
				for (DynamicObject stockRow : stock.getDynamicObjectCollection("stockentry")) {
					DynamicObject row = rows.addNew();
					row.set("materialid", stockRow.get("materialid"));
					row.set("demandqty", stockRow.get("demandqty"));
					row.set("srcbillentryid", stockRow.getPkValue());
				}
				SaveServiceHelper.save(new DynamicObject[] { list });
				System.err.println("[service] pur_modulelist " + list.getPkValue() + " created from om_mftstock " + stock.getPkValue());
			}
		}
		result.put("isSuccess", errors.length() == 0);
		result.put("errorMsg", errors.toString());
		return result;
	}
}
