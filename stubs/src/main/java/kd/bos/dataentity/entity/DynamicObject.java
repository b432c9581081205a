// Stand-in of the host platform: a record or entry row. Schemaless; a reference is held as a
// Ref until read and then loaded from the store; "a.b" paths walk references.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Ref;
import kd.bos.host.Store;

public class DynamicObject implements IDataEntityBase {
	private final DynamicObjectType type;
	private final Map<String, Object> values = new LinkedHashMap<>();
	private Object parent;

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public Object getParent() {
		return parent;
	}

	public void setParent(Object parent) {
		this.parent = parent;
	}

	/** The stand-in's own: the raw values, references unresolved. */
	public Map<String, Object> rawValues() {
		return values;
	}

	/** The id; 0 for a new record, as the host's long primary keys. */
	public Object getPkValue() {
		Object id = get("id");
		return id == null ? (Object) 0L : id;
	}

	public boolean containsProperty(String name) {
		return values.containsKey(name) || type.getProperties().containsKey(name);
	}

	public Object get(String name) {
		int dot = name.indexOf('.');
		if (dot > 0 && !values.containsKey(name)) {
			Object head = get(name.substring(0, dot));
			return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
		}
		Object value = values.get(name);
		if (value instanceof Ref) {
			value = Store.get().resolve((Ref) value);
			values.put(name, value);
		}
		if (value == null && name.endsWith("_id") && !values.containsKey(name)) {
			Object ref = get(name.substring(0, name.length() - 3));
			if (ref instanceof DynamicObject) {
				return ((DynamicObject) ref).getPkValue();
			}
		}
		return value;
	}

	/** The value of the index-th property; the primary key comes first, as in the host's types. */
	public Object get(int index) {
		java.util.List<String> names = new java.util.ArrayList<>(values.keySet());
		names.remove("id");
		names.add(0, "id");
		return get(names.get(index));
	}

	public void set(String name, Object value) {
		if (value instanceof DynamicObjectCollection) {
			((DynamicObjectCollection) value).setParent(this);
		}
		values.put(name, value);
		type.register(name);
	}

	public DynamicObject getDynamicObject(String name) {
		Object value = get(name);
		return value instanceof DynamicObject ? (DynamicObject) value : null;
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		Object value = get(name);
		if (value instanceof DynamicObjectCollection) {
			return (DynamicObjectCollection) value;
		}
		DynamicObjectCollection rows = new DynamicObjectCollection(type.entryType(name), this);
		if (name.indexOf('.') < 0) {
			set(name, rows);
		}
		return rows;
	}

	public String getString(String name) {
		Object value = get(name);
		if (value == null) {
			return null;
		}
		return value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue())
				: value.toString();
	}

	public BigDecimal getBigDecimal(String name) {
		Object value = get(name);
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value == null || "".equals(value)) {
			return BigDecimal.ZERO;
		}
		return new BigDecimal(value.toString());
	}

	public long getLong(String name) {
		Object value = get(name);
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		if (value == null || "".equals(value)) {
			return 0L;
		}
		return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
	}

	public int getInt(String name) {
		return (int) getLong(name);
	}

	public boolean getBoolean(String name) {
		Object value = get(name);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue() != 0;
		}
		return value != null && ("1".equals(value) || "true".equalsIgnoreCase(value.toString()));
	}

	public Date getDate(String name) {
		Object value = get(name);
		return value instanceof Date ? (Date) value : null;
	}

	/** The entity and id: records print apart, and one record prints alike however often loaded. */
	@Override
	public String toString() {
		return type.getFullName() + "#" + getPkValue();
	}
}
