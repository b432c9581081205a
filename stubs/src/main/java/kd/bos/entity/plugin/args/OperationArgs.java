// Stand-in of the host platform: what every operation event hands a plug-in.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public abstract class OperationArgs {
	private final String operationKey;
	private final List<ExtendedDataEntity> entities;
	private DynamicObject[] dataEntities;

	protected OperationArgs(String operationKey, List<ExtendedDataEntity> entities) {
		this.operationKey = operationKey;
		this.entities = entities;
		this.dataEntities = new DynamicObject[entities.size()];
		for (int i = 0; i < dataEntities.length; i++) {
			dataEntities[i] = entities.get(i).getDataEntity();
		}
	}

	public String getOperationKey() {
		return operationKey;
	}

	public DynamicObject[] getDataEntities() {
		return dataEntities;
	}

	public void setDataEntities(DynamicObject[] dataEntities) {
		this.dataEntities = dataEntities;
	}

	protected List<ExtendedDataEntity> entities() {
		return entities;
	}
}
