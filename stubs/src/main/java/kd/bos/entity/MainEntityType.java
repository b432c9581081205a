// Stand-in of the host platform: the type of a bill entity.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Metadata;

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

	/** The header fields that metadata.json lists for the entity. */
	public Map<String, DynamicProperty> getFields() {
		Map<String, DynamicProperty> fields = new LinkedHashMap<>();
		for (String field : Metadata.fields(name)) {
			fields.put(field, new DynamicProperty(field));
		}
		return fields;
	}

	@Override
	public String toString() {
		return name;
	}
}
