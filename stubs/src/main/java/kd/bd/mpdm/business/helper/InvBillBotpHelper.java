// Stand-in of the master-data app: currency and inventory scheme look-ups for bills pushed to inventory.
package kd.bd.mpdm.business.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class InvBillBotpHelper {

	/**
	 * @return the org's accounting currency info ("baseCurrencyID"), empty when none
	 */
	public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
		Map<String, Object> company = orgId == null ? null : OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true);
		if (company == null || company.get("id") == null) {
			return Collections.emptyMap();
		}
		return BaseDataServiceHelper.getBaseAccountingInfo((Long) company.get("id"));
	}

	/**
	 * @return inventory scheme id -> scheme record (im_invscheme)
	 */
	public static Map<Object, DynamicObject> getInvScheme(Set<Long> schemeIds) {
		Map<Object, DynamicObject> schemes = new HashMap<>();
		for (Long id : schemeIds) {
			DynamicObject scheme = Store.get().load("im_invscheme", id);
			if (scheme != null) {
				schemes.put(id, scheme);
			}
		}
		return schemes;
	}
}
