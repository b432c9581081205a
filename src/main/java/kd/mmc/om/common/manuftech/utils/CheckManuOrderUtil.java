package kd.mmc.om.common.manuftech.utils;

/**
 * Checks of the order row that a process plan belongs to.
 */
public class CheckManuOrderUtil {

	/**
	 * @return the message of why the order row's state forbids the operation; empty when allowed
	 */
	public static StringBuffer checkManuOrderEntryStatus(String checkType, String billNo, String operationName,
			Object orderEntryId) {
		throw new UnsupportedOperationException("issue 10: CheckManuOrderUtil.checkManuOrderEntryStatus");
	}
}
