// Stand-in of the host platform: the base of operation plug-ins; the pipeline calls the events in order.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
	protected OperationResult operationResult;
	protected MainEntityType billEntityType;
	protected OperateOption operateOption;

	/** Called by the pipeline before the first event. */
	public void initialize(MainEntityType billEntityType, OperateOption option, OperationResult operationResult) {
		this.billEntityType = billEntityType;
		this.operateOption = option;
		this.operationResult = operationResult;
	}

	public OperateOption getOption() {
		return operateOption;
	}

	public void onPreparePropertys(PreparePropertysEventArgs e) {
	}

	public void onAddValidators(AddValidatorsEventArgs e) {
	}

	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
	}

	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
	}

	public void endOperationTransaction(EndOperationTransactionArgs e) {
	}

	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
	}
}
