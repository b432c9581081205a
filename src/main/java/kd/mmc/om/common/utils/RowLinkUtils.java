package kd.mmc.om.common.utils;

/**
 * Repairs of the link rows between target and source bills.
 */
public class RowLinkUtils {

	/**
	 * Re-points the target rows' link rows at the source rows named by the row-seq field.
	 */
	public static void fixRowLink(String targetEntityNumber, String targetEntryKey, String srcEntityNumber,
			String srcEntryKey, String srcRowSeqField, Object targetBillId, String srcBillNo) {
		throw new UnsupportedOperationException("issue 8: RowLinkUtils.fixRowLink");
	}
}
