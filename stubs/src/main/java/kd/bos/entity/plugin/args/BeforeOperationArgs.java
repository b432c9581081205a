// Stand-in of the host platform: before the operation's transaction; a plug-in may cancel it.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public class BeforeOperationArgs extends OperationArgs {
	private boolean cancel;

	public BeforeOperationArgs(String operationKey, List<ExtendedDataEntity> entities) {
		super(operationKey, entities);
	}

	public List<ExtendedDataEntity> getValidExtDataEntities() {
		return entities();
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
