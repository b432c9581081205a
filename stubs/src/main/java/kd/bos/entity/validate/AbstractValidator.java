// Stand-in of the host platform: a validator run before an operation; errors drop their bill.
package kd.bos.entity.validate;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
	protected ExtendedDataEntity[] dataEntities;
	private String operateKey;
	private OperateOption option;
	private final Map<ExtendedDataEntity, ValidateResult> results = new LinkedHashMap<>();

	public abstract void validate();

	/** Called by the pipeline before validate(). */
	public void initialize(String entityKey, String operateKey, OperateOption option, ExtendedDataEntity[] dataEntities) {
		this.operateKey = operateKey;
		this.option = option;
		this.dataEntities = dataEntities;
	}

	public ExtendedDataEntity[] getDataEntities() {
		return dataEntities;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public String getOperationName() {
		return operateKey;
	}

	public OperateOption getOption() {
		return option;
	}

	public Map<ExtendedDataEntity, ValidateResult> getResults() {
		return results;
	}

	protected void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
		results.computeIfAbsent(dataEntity, k -> new ValidateResult()).getAllErrorInfo().add(new ValidationErrorInfo(
				"", dataEntity.getBillPkId(), dataEntity.getDataEntityIndex(), 0, "", "", message, level));
	}

	public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
		addMessage(dataEntity, message, ErrorLevel.Error);
	}

	public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
		addMessage(dataEntity, message, ErrorLevel.Warning);
	}
}
