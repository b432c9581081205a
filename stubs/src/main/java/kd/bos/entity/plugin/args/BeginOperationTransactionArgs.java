// Stand-in of the host platform: an event inside the operation's transaction.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public class BeginOperationTransactionArgs extends OperationArgs {
	public BeginOperationTransactionArgs(String operationKey, List<ExtendedDataEntity> entities) {
		super(operationKey, entities);
	}
}
