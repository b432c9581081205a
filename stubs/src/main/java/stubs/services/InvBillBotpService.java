// Stand-in of the remote service scmc/im/InvBillBotpService: finishes pushed inventory bills
// (row defaults from the bill's inventory scheme, owner and keeper from its org).
package stubs.services;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class InvBillBotpService {

	/** Fills what each row lacks and gives the bills back in the same order. */
	public List<DynamicObject> imBillsAfterConvert(String targetEntity, List<DynamicObject> bills) {
		for (DynamicObject bill : bills) {
			DynamicObject scheme = bill.getDynamicObject("invscheme");
			for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
				if (scheme != null) {
					fill(row, "outinvtype", scheme, "outinvtypeentry");
					fill(row, "outinvstatus", scheme, "outinvstatusentry");
					fill(row, "invtype", scheme, "invtypeentry");
					fill(row, "invstatus", scheme, "invstatusentry");
				}
				if (row.get("ownertype") == null) {
					row.set("ownertype", "bos_org");
					row.set("owner", bill.get("org"));
				}
				if (row.get("keepertype") == null) {
					row.set("keepertype", "bos_org");
					row.set("keeper", bill.get("org"));
				}
			}
		}
		return new ArrayList<>(bills);
	}

	/** The scheme's default of FIELD (the row of ENTRY whose FIELD + "isdefault" is set), where the row has none. */
	static void fill(DynamicObject row, String field, DynamicObject scheme, String entry) {
		if (row.get(field) != null) {
			return;
		}
		for (DynamicObject option : scheme.getDynamicObjectCollection(entry)) {
			if (option.getBoolean(field + "isdefault")) {
				row.set(field, option.get(field));
				return;
			}
		}
	}
}
