package kd.mmc.om.common.inbill;

import java.util.Set;

/**
 * Helpers for the completion (stock-in) bills of outsourced orders.
 */
public class OmInBillHelper {

	/**
	 * @return the ids among billIds that are completion bills of outsourced orders
	 */
	public static Set<Long> filterOpmBill(Set<Long> billIds) {
		throw new UnsupportedOperationException("issue 10: OmInBillHelper.filterOpmBill");
	}
}
