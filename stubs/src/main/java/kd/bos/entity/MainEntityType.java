// Stand-in of the host platform: the type of a bill entity.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Store;

public class MainEntityType {
	private final String name;

	public MainEntityType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** Every record's primary key is its Long "id". */
	public DynamicProperty getPrimaryKey() {
		return new DynamicProperty("id");
	}

	/** The header fields of the entity: those its stored bills carry. */
	public Map<String, DynamicProperty> getFields() {
		Map<String, DynamicProperty> fields = new LinkedHashMap<>();
		for (DynamicObject bill : Store.get().loadAll(name)) {
			for (Map.Entry<String, Object> e : bill.rawValues().entrySet()) {
				if (!(e.getValue() instanceof DynamicObjectCollection)) {
					fields.put(e.getKey(), new DynamicProperty(e.getKey()));
				}
			}
		}
		return fields;
	}

	@Override
	public String toString() {
		return name;
	}
}
