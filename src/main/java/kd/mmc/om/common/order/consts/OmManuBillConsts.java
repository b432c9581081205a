package kd.mmc.om.common.order.consts;

/**
 * Field lists of the outsourcing order (om_mftorder).
 */
public class OmManuBillConsts {

	/**
	 * @return the order-row fields that a change carries, for the given page
	 */
	public static String[] getEntryFields(String page) {
		throw new UnsupportedOperationException("issue 8: OmManuBillConsts.getEntryFields");
	}
}
