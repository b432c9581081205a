// Stand-in of the host platform: a bill handed to a validator or plug-in, with its place in the batch.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
	private DynamicObject dataEntity;
	private final int dataEntityIndex;
	private final Map<String, Object> values = new HashMap<>();

	/**
	 * rowIndex is ignored in this stub, unlike the host's class, which keeps it.
	 */
	public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
		this.dataEntity = dataEntity;
		this.dataEntityIndex = dataEntityIndex;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	public void setDataEntity(DynamicObject dataEntity) {
		this.dataEntity = dataEntity;
	}

	public Object getBillPkId() {
		return dataEntity.getPkValue();
	}

	public int getDataEntityIndex() {
		return dataEntityIndex;
	}

	public Object getValue(String key) {
		return values.get(key);
	}

	public void setValue(String key, Object value) {
		values.put(key, value);
	}
}
