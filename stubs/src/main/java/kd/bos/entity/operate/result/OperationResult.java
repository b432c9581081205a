// Stand-in of the host platform: what an operation answers.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
	private boolean success = true;
	private String message;
	private final List<Object> successPkIds = new ArrayList<>();
	private final ValidateResultCollection validateResult = new ValidateResultCollection();
	private final List<OperateErrorInfo> errorInfos = new ArrayList<>();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public ValidateResultCollection getValidateResult() {
		return validateResult;
	}

	public void addErrorInfo(OperateErrorInfo info) {
		errorInfos.add(info);
	}

	/** The errors added by plug-ins, then every validation message. */
	public List<IOperateInfo> getAllErrorOrValidateInfo() {
		List<IOperateInfo> all = new ArrayList<IOperateInfo>(errorInfos);
		for (ValidateResult result : validateResult.getValidateErrors()) {
			all.addAll(result.getAllErrorInfo());
		}
		return all;
	}
}
