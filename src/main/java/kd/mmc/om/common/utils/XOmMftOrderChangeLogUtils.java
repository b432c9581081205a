package kd.mmc.om.common.utils;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Change logs (om_xmftorderlog) of order change bills (om_xmftorder).
 */
public class XOmMftOrderChangeLogUtils {

	/**
	 * @return a new change log record of the change bill's row
	 */
	public static DynamicObject makeUpXMftorderChangeLog(String changeStatus, DynamicObject xBill,
			DynamicObject xBillEntry, Map<String, Integer> addSeqMap, Date beginBookDate) {
		throw new UnsupportedOperationException("issue 8: XOmMftOrderChangeLogUtils.makeUpXMftorderChangeLog");
	}
}
