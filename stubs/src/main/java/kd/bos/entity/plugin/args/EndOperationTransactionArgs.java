// Stand-in of the host platform: an event inside the operation's transaction.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public class EndOperationTransactionArgs extends OperationArgs {
	public EndOperationTransactionArgs(String operationKey, List<ExtendedDataEntity> entities) {
		super(operationKey, entities);
	}
}
