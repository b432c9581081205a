// Stand-in of the master-data app: currency and inventory scheme look-ups for bills pushed to inventory.
package kd.bd.mpdm.business.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class InvBillBotpHelper {

	/**
	 * @return the org's accounting currency info ("baseCurrencyID"), empty when none
	 */
	public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
		throw new UnsupportedOperationException("issue 6: InvBillBotpHelper.getCurrencyAndExRateTable");
	}

	/**
	 * @return inventory scheme id -> scheme record
	 */
	public static Map<Object, DynamicObject> getInvScheme(Set<Long> schemeIds) {
		throw new UnsupportedOperationException("issue 6: InvBillBotpHelper.getInvScheme");
	}
}
