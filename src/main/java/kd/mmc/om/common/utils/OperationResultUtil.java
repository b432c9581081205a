package kd.mmc.om.common.utils;

import kd.bos.entity.operate.result.OperationResult;

/**
 * Helpers for operation results.
 */
public class OperationResultUtil {

	/**
	 * @return the error messages of a failed operation, as one text
	 */
	public static String getErrorMsg(OperationResult result) {
		throw new UnsupportedOperationException("issue 8: OperationResultUtil.getErrorMsg");
	}
}
