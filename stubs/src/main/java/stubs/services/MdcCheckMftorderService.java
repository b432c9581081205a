// Stand-in of the remote service scmc/im/MdcCheckMftorderService: sets the supply owner, the
// settlement currency and the rows' out owner and keeper of an outsourcing issue or return bill.
package stubs.services;

import kd.bd.mpdm.business.helper.InvBillBotpHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;

public class MdcCheckMftorderService {

	/** The bill with supplyowner (by supplyownertype, bos_org by default), settlecurrency and its rows set. */
	public DynamicObject setProp(String targetEntity, DynamicObject bill, DynamicObjectCollection rows) {
		if (bill.get("supplyownertype") == null) {
			bill.set("supplyownertype", "bos_org");
		}
		bill.set("supplyowner", "bd_supplier".equals(bill.getString("supplyownertype")) ? bill.get("supplier") : bill.get("org"));
		if (bill.get("settlecurrency") == null && bill.getDynamicObject("org") != null) {
			Long currency = InvBillBotpHelper.getCurrencyAndExRateTable(bill.getLong("org")).get("baseCurrencyID");
			bill.set("settlecurrency", currency == null ? null : Store.get().load("bd_currency", currency));
		}
		for (DynamicObject row : rows) {
			if (row.get("outownertype") == null) {
				row.set("outownertype", bill.get("supplyownertype"));
				row.set("outowner", bill.get("supplyowner"));
			}
			if (row.get("outkeepertype") == null) {
				row.set("outkeepertype", "bos_org");
				row.set("outkeeper", bill.get("org"));
			}
		}
		bill.set("billentry", rows);
		return bill;
	}
}
