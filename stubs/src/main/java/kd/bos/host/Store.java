// Stand-in of the host platform: the one in-memory store of records, keyed by entity number (an
// alias in metadata.json shares the records of another number).
// Stored records hold references as Ref; loads hand out copies, so nothing reaches the store
// until it is saved.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class Store {
	private static Store current = new Store();
	private Map<String, LinkedHashMap<Object, DynamicObject>> tables = new LinkedHashMap<>();
	private long lastId = 100000L;

	public static Store get() {
		return current;
	}

	/** Starts an empty store (a new data file, or a test). */
	public static Store reset() {
		current = new Store();
		return current;
	}

	public synchronized long nextId() {
		return ++lastId;
	}

	public Map<String, LinkedHashMap<Object, DynamicObject>> tables() {
		return tables;
	}

	/** Puts a record read from the data file, as it is. */
	public void put(String entity, DynamicObject record) {
		noteIds(record);
		tables.computeIfAbsent(Metadata.alias(entity), k -> new LinkedHashMap<>()).put(key(record.getPkValue()), record);
	}

	private void noteIds(DynamicObject record) {
		walk(record, r -> {
			Object id = r.rawValues().get("id");
			if (id instanceof Number) {
				lastId = Math.max(lastId, ((Number) id).longValue());
			}
		});
	}

	/** Visits the record, then each row of its entries and their sub-entries. */
	public static void walk(DynamicObject record, Consumer<DynamicObject> visit) {
		visit.accept(record);
		for (Object value : record.rawValues().values()) {
			if (value instanceof DynamicObjectCollection) {
				for (DynamicObject row : (DynamicObjectCollection) value) {
					walk(row, visit);
				}
			}
		}
	}

	/** A record without its id yet: id null or 0. */
	public static boolean isNew(Object id) {
		return id == null || (id instanceof Number && ((Number) id).longValue() == 0L);
	}

	static Object key(Object id) {
		if (id instanceof String && ((String) id).matches("\\d+")) {
			return Long.valueOf((String) id); // the host converts a pk given as text to the long key
		}
		return id instanceof Number ? (Object) ((Number) id).longValue() : id;
	}

	public DynamicObject load(String entity, Object id) {
		Map<Object, DynamicObject> table = tables.get(Metadata.alias(entity));
		DynamicObject stored = table == null || id == null ? null : table.get(key(id));
		return stored == null ? null : copy(stored, null, false);
	}

	public List<DynamicObject> loadAll(String entity) {
		List<DynamicObject> result = new ArrayList<>();
		Map<Object, DynamicObject> table = tables.get(Metadata.alias(entity));
		if (table != null) {
			for (DynamicObject stored : table.values()) {
				result.add(copy(stored, null, false));
			}
		}
		return result;
	}

	/** Loads the record or entry row that a reference names; null when it is gone. */
	public DynamicObject resolve(Ref ref) {
		int dot = ref.entity.indexOf('.');
		if (dot < 0) {
			return load(ref.entity, ref.id);
		}
		String[] path = ref.entity.split("\\.");
		Map<Object, DynamicObject> table = tables.get(Metadata.alias(path[0]));
		if (table == null) {
			return null;
		}
		for (DynamicObject stored : table.values()) {
			DynamicObject row = findRow(stored, path, 1, key(ref.id));
			if (row != null) {
				DynamicObject bill = copy(stored, null, false);
				return findRow(bill, path, 1, key(ref.id));
			}
		}
		return null;
	}

	private static DynamicObject findRow(DynamicObject owner, String[] path, int level, Object id) {
		Object rows = owner.rawValues().get(path[level]);
		if (!(rows instanceof DynamicObjectCollection)) {
			return null;
		}
		for (DynamicObject row : (DynamicObjectCollection) rows) {
			if (level == path.length - 1) {
				if (id.equals(key(row.rawValues().get("id")))) {
					return row;
				}
			} else {
				DynamicObject found = findRow(row, path, level + 1, id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Saves a bill: new ids and seq on the given object, a canonical copy into the store. */
	public void save(DynamicObject bill) {
		String entity = bill.getDataEntityType().getEntityNumber();
		giveIds(bill);
		tables.computeIfAbsent(Metadata.alias(entity), k -> new LinkedHashMap<>()).put(key(bill.getPkValue()), copy(bill, null, true));
	}

	/**
	 * Saves what an operation changed, as the host's ORM writes changed fields only: the fields of
	 * the bill that differ from the record as stored when the operation began; the rest keeps what
	 * is stored now (written meanwhile by nested saves).
	 */
	public void saveChanges(DynamicObject bill, DynamicObject before) {
		String entity = bill.getDataEntityType().getEntityNumber();
		DynamicObject now = before == null ? null : load(entity, bill.getPkValue());
		if (now == null) {
			save(bill);
			return;
		}
		giveIds(bill);
		merge(now, before, bill);
		tables.get(Metadata.alias(entity)).put(key(bill.getPkValue()), copy(now, null, true));
	}

	private static void merge(DynamicObject now, DynamicObject before, DynamicObject changed) {
		for (Map.Entry<String, Object> e : changed.rawValues().entrySet()) {
			Object value = e.getValue();
			Object old = before.rawValues().get(e.getKey());
			Object current = now.rawValues().get(e.getKey());
			if (value instanceof DynamicObjectCollection && old instanceof DynamicObjectCollection
					&& current instanceof DynamicObjectCollection && rowIds(value).equals(rowIds(old))
					&& rowIds(value).equals(rowIds(current))) {
				for (int i = 0; i < ((DynamicObjectCollection) value).size(); i++) {
					merge(((DynamicObjectCollection) current).get(i), ((DynamicObjectCollection) old).get(i),
							((DynamicObjectCollection) value).get(i));
				}
			} else if (!java.util.Objects.equals(plain(value), plain(old))) {
				now.rawValues().put(e.getKey(), value);
			}
		}
	}

	private static List<Object> rowIds(Object rows) {
		List<Object> ids = new ArrayList<>();
		for (DynamicObject row : (DynamicObjectCollection) rows) {
			ids.add(key(row.rawValues().get("id")));
		}
		return ids;
	}

	private static Object plain(Object value) {
		if (value instanceof DynamicObject) {
			return key(((DynamicObject) value).getPkValue());
		}
		return value instanceof Ref ? key(((Ref) value).id) : value;
	}

	/** A new bill without billstatus is in A, as the host's form starts it. */
	public static void startInA(DynamicObject bill) {
		if (isNew(bill.getPkValue()) && bill.rawValues().get("billstatus") == null) {
			bill.set("billstatus", "A");
		}
	}

	/** A new bill's id (and status A) and new rows' ids and seq, as a save gives them before its transaction. */
	public void giveIds(DynamicObject bill) {
		startInA(bill);
		if (isNew(bill.getPkValue())) {
			bill.set("id", nextId());
		}
		giveRowIds(bill);
	}

	private void giveRowIds(DynamicObject owner) {
		for (Object value : owner.rawValues().values()) {
			if (value instanceof DynamicObjectCollection) {
				int seq = 0;
				for (DynamicObject row : (DynamicObjectCollection) value) {
					seq++;
					if (isNew(row.rawValues().get("id"))) {
						row.set("id", nextId());
					}
					if (row.rawValues().get("seq") == null) {
						row.set("seq", seq);
					}
					giveRowIds(row);
				}
			}
		}
	}

	public boolean delete(String entity, Object id) {
		Map<Object, DynamicObject> table = tables.get(Metadata.alias(entity));
		return table != null && table.remove(key(id)) != null;
	}

	/** The store as it is now, to be put back when a transaction fails. */
	public Object snapshot() {
		Map<String, LinkedHashMap<Object, DynamicObject>> copy = new LinkedHashMap<>();
		for (Map.Entry<String, LinkedHashMap<Object, DynamicObject>> e : tables.entrySet()) {
			copy.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
		}
		return copy;
	}

	@SuppressWarnings("unchecked")
	public void restore(Object snapshot) {
		tables = (Map<String, LinkedHashMap<Object, DynamicObject>>) snapshot;
	}

	/**
	 * Copies a record. For the store (canonical) references become Ref; for a load Refs stay
	 * and are resolved when read.
	 */
	public static DynamicObject copy(DynamicObject source, Object parent, boolean canonical) {
		DynamicObject target = new DynamicObject(source.getDataEntityType());
		target.setParent(parent);
		for (Map.Entry<String, Object> e : source.rawValues().entrySet()) {
			Object value = e.getValue();
			if (value instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = (DynamicObjectCollection) value;
				DynamicObjectCollection copied = new DynamicObjectCollection(rows.getDynamicObjectType(), target);
				for (DynamicObject row : rows) {
					copied.add(copy(row, target, canonical));
				}
				value = copied;
			} else if (value instanceof DynamicObject) {
				DynamicObject ref = (DynamicObject) value;
				value = canonical && ref.rawValues().get("id") != null
						? new Ref(ref.getDataEntityType().getFullName(), key(ref.getPkValue()))
						: copy(ref, null, canonical);
			} else if (value instanceof Date) {
				value = new Date(((Date) value).getTime());
			}
			target.rawValues().put(e.getKey(), value);
		}
		return target;
	}

	public static DynamicObject newObject(String fullName) {
		return new DynamicObject(DynamicObjectType.of(fullName));
	}
}
