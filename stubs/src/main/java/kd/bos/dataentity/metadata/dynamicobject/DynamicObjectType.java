// Stand-in of the host platform: the type of a record ("om_mftorder") or of an entry row
// ("om_mftorder.treeentryentity"). Schemaless: its properties are the fields set on its records.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {
	private static final Map<String, DynamicObjectType> TYPES = new LinkedHashMap<>();
	private final String fullName;
	private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

	private DynamicObjectType(String fullName) {
		this.fullName = fullName;
	}

	public static synchronized DynamicObjectType of(String fullName) {
		return TYPES.computeIfAbsent(fullName, DynamicObjectType::new);
	}

	/** The entity number for a bill, the entry key for a row. */
	@Override
	public String getName() {
		int dot = fullName.lastIndexOf('.');
		return dot < 0 ? fullName : fullName.substring(dot + 1);
	}

	/** "entity" or "entity.entry" (stand-in's own). */
	public String getFullName() {
		return fullName;
	}

	public String getEntityNumber() {
		int dot = fullName.indexOf('.');
		return dot < 0 ? fullName : fullName.substring(0, dot);
	}

	public DynamicObjectType entryType(String entryKey) {
		return of(fullName + "." + entryKey);
	}

	public synchronized Map<String, DynamicProperty> getProperties() {
		return properties;
	}

	/** A field set on a record of the type becomes one of its properties (stand-in's own). */
	public synchronized void register(String name) {
		properties.computeIfAbsent(name, DynamicProperty::new);
	}

	@Override
	public String getDBRouteKey() {
		return "om";
	}

	@Override
	public String toString() {
		return fullName;
	}
}
