package kd.mmc.om.common.utils;

import java.util.List;

/**
 * Helpers for the bill forms of the om app.
 */
public class OMBillUtil {

	/**
	 * @return the ids (as strings) of the rows the user selected on the bill with this number
	 */
	public static List<String> getBillSelectRowInfo(String operateOption, String billNo) {
		throw new UnsupportedOperationException("issue 9: OMBillUtil.getBillSelectRowInfo");
	}
}
