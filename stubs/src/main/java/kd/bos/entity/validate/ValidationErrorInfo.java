// Stand-in of the host platform: a validation message on one bill.
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {
	/**
	 * This stub keeps only key, message and level; the host also keeps field, rows and title.
	 */
	public ValidationErrorInfo(String fieldKey, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
			String title, String message, ErrorLevel level) {
		setPkValue(pkValue);
		setMessage(message);
		setLevel(level);
	}
}
