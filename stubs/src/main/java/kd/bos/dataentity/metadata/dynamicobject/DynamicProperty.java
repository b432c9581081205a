// Stand-in of the host platform: a field of a record type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicProperty {
	private final String name;

	public DynamicProperty(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Object getValue(Object dataEntity) {
		return ((DynamicObject) dataEntity).get(name);
	}
}
