package kd.mmc.om.common.utils;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Helpers for operation results.
 */
public class OperationResultUtil {

	/**
	 * @return the error messages of a failed operation, as one text
	 */
	public static String getErrorMsg(OperationResult result) {
		StringBuilder msg = new StringBuilder();
		for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
			msg.append(info.getMessage());
		}
		// The operation's own message is used only when the error and validation infos added no
		// text.
		if (msg.length() == 0 && result.getMessage() != null) {
			msg.append(result.getMessage());
		}
		return msg.toString();
	}
}
