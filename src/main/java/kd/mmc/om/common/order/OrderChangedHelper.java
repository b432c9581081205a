package kd.mmc.om.common.order;

/**
 * Follow-up of a changed outsourcing order.
 */
public class OrderChangedHelper {

	/**
	 * Brings the process plans of the orders in line with their changed rows.
	 */
	public static void updateManftechBill(Object[] orderIds) {
		throw new UnsupportedOperationException("issue 8: OrderChangedHelper.updateManftechBill");
	}
}
