// Stand-in of the host platform: after the operation's transaction.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public class AfterOperationArgs extends OperationArgs {
	public AfterOperationArgs(String operationKey, List<ExtendedDataEntity> entities) {
		super(operationKey, entities);
	}

	public List<ExtendedDataEntity> getSelectedRows() {
		return entities();
	}
}
