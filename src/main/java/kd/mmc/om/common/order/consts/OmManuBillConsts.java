package kd.mmc.om.common.order.consts;

/**
 * Field lists of the outsourcing order (om_mftorder).
 */
public class OmManuBillConsts {

	/** Page "b" (plan) of the order row: what a change of an existing row carries over. */
	private static final String[] ENTRY_FIELDS_B = { "qty", "unit", "baseqty", "baseunit", "bomid", "planpreparetime",
			"planbegintime", "planendtime", "inwarmin", "inwarmax", "isconreportqty", "repmaxqty" };

	/**
	 * @return the order-row fields that a change carries, for the given page
	 */
	public static String[] getEntryFields(String page) {
		// A copy is returned so callers cannot alter the shared array. Any other page carries no
		// fields.
		return "b".equals(page) ? ENTRY_FIELDS_B.clone() : new String[0];
	}
}
