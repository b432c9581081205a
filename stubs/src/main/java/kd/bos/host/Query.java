// Stand-in of the host platform: evaluates QFilters and flat selects over the store. A path
// walks references and entries; selecting entry fields gives one row per entry row (left join:
// one row with the entry's columns null when it has none).
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class Query {
	private Query() {
	}

	/** Whole records of the entity that pass the filters. */
	public static List<DynamicObject> load(String entity, QFilter[] filters) {
		List<DynamicObject> result = new ArrayList<>();
		for (DynamicObject bill : Store.get().loadAll(entity)) {
			// as the database joins entry rows: the conditions on one entry hold on the same row
			List<Map<String, DynamicObject>> contexts = new ArrayList<>();
			contexts.add(new LinkedHashMap<String, DynamicObject>());
			for (String path : paths(filters, new ArrayList<String>())) {
				contexts = expand(bill, path, contexts);
			}
			if (contexts.stream().anyMatch(context -> test(bill, filters, context))) {
				result.add(bill);
			}
		}
		return result;
	}

	private static List<String> paths(QFilter[] filters, List<String> paths) {
		for (QFilter filter : filters == null ? new QFilter[0] : filters) {
			if (filter != null) {
				paths.add(filter.getProperty());
				paths(filter.getAnds().toArray(new QFilter[0]), paths);
			}
		}
		return paths;
	}

	/** Flat rows keyed by the selected names ("a.b", or the alias of "a.b as c"). */
	public static List<Map<String, Object>> select(String entity, String selectFields, QFilter[] filters, String orderBy) {
		List<String[]> columns = new ArrayList<>();
		for (String field : selectFields == null ? new String[0] : selectFields.split(",")) {
			if (!field.trim().isEmpty()) {
				columns.add(column(field));
			}
		}
		List<Map<String, Object>> rows = new ArrayList<>();
		for (DynamicObject bill : Store.get().loadAll(entity)) {
			List<Map<String, DynamicObject>> contexts = new ArrayList<>();
			contexts.add(new LinkedHashMap<String, DynamicObject>());
			for (String[] column : columns) {
				contexts = expand(bill, column[0], contexts);
			}
			for (Map<String, DynamicObject> context : contexts) {
				if (!test(bill, filters, context)) {
					continue;
				}
				Map<String, Object> row = new LinkedHashMap<>();
				for (String[] column : columns) {
					List<Object> values = values(bill, column[0], context);
					row.put(column[1], values.isEmpty() ? null : values.get(0));
				}
				rows.add(row);
			}
		}
		sort(rows, orderBy);
		return rows;
	}

	/** A selected field: its path and the name it is keyed by ("a.b", or c of "a.b as c"). */
	public static String[] column(String field) {
		String[] parts = field.trim().split("(?i)\\s+as\\s+");
		return new String[] { parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim() };
	}

	private static void sort(List<Map<String, Object>> rows, String orderBy) {
		if (orderBy == null || orderBy.trim().isEmpty()) {
			return;
		}
		String[] parts = orderBy.trim().split("\\s+");
		boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
		rows.sort((a, b) -> {
			int c = compare(a.get(parts[0]), b.get(parts[0]));
			return desc ? -c : c;
		});
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compare(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Number && b instanceof Number) {
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
		}
		return a instanceof Comparable ? ((Comparable) a).compareTo(b) : 0;
	}

	/** Binds each entry on the path to each of its rows, one context per combination. */
	private static List<Map<String, DynamicObject>> expand(DynamicObject bill, String path, List<Map<String, DynamicObject>> contexts) {
		String[] segs = path.split("\\.");
		for (int i = 0; i < segs.length - 1; i++) {
			String key = String.join(".", Arrays.copyOf(segs, i + 1));
			List<Map<String, DynamicObject>> next = new ArrayList<>();
			for (Map<String, DynamicObject> context : contexts) {
				if (context.containsKey(key)) {
					next.add(context);
					continue;
				}
				DynamicObject owner = i == 0 ? bill : context.get(String.join(".", Arrays.copyOf(segs, i)));
				Object rows = owner == null ? null : owner.get(segs[i]);
				if (!(rows instanceof DynamicObjectCollection) || ((DynamicObjectCollection) rows).isEmpty()) {
					next.add(context); // left join: the record stays, the entry's columns null
					continue;
				}
				for (DynamicObject row : (DynamicObjectCollection) rows) {
					Map<String, DynamicObject> bound = new LinkedHashMap<>(context);
					bound.put(key, row);
					next.add(bound);
				}
			}
			contexts = next;
		}
		return contexts;
	}

	/** The values a path reaches: entries not bound in the context give all their rows. */
	public static List<Object> values(DynamicObject bill, String path, Map<String, DynamicObject> context) {
		String[] segs = path.split("\\.");
		List<Object> current = new ArrayList<>();
		current.add(bill);
		for (int i = 0; i < segs.length; i++) {
			String key = String.join(".", Arrays.copyOf(segs, i + 1));
			List<Object> next = new ArrayList<>();
			for (Object item : current) {
				if (!(item instanceof DynamicObject)) {
					continue;
				}
				Object raw = ((DynamicObject) item).rawValues().get(segs[i]);
				// a reference at the end of the path compares by its stored id, even once its record is gone
				Object value = i == segs.length - 1 && raw instanceof Ref ? ((Ref) raw).id : ((DynamicObject) item).get(segs[i]);
				if (value instanceof DynamicObjectCollection) {
					if (context.containsKey(key)) {
						next.add(context.get(key));
					} else {
						next.addAll((DynamicObjectCollection) value);
					}
				} else {
					next.add(value);
				}
			}
			current = next;
		}
		List<Object> result = new ArrayList<>();
		for (Object value : current) {
			result.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
		}
		return result;
	}

	public static boolean test(DynamicObject bill, QFilter[] filters, Map<String, DynamicObject> context) {
		if (filters != null) {
			for (QFilter filter : filters) {
				if (filter != null && !test(bill, filter, context)) {
					return false;
				}
			}
		}
		return true;
	}

	private static boolean test(DynamicObject bill, QFilter filter, Map<String, DynamicObject> context) {
		boolean pass;
		if (filter.getProperty().matches("\\d+")) {
			pass = same(Long.valueOf(filter.getProperty()), filter.getValue());
		} else {
			List<Object> values = values(bill, filter.getProperty(), context);
			if (values.isEmpty()) {
				values.add(null);
			}
			pass = false;
			for (Object value : values) {
				pass |= matches(value, filter.getCP(), filter.getValue());
			}
		}
		for (QFilter and : filter.getAnds()) {
			pass = pass && test(bill, and, context);
		}
		return pass;
	}

	private static boolean matches(Object value, String cp, Object expected) {
		switch (cp) {
		case "=":
			return same(value, expected);
		case "!=":
		case "<>":
			return !same(value, expected);
		case "in":
			for (Object item : items(expected)) {
				if (same(value, item)) {
					return true;
				}
			}
			return false;
		case "not in":
			return !matches(value, "in", expected);
		// Only =, !=, <>, in and not in are evaluated in this stub; any other operator, such as >
		// or like, which the platform's QFilter accepts, throws UnsupportedOperationException
		// here.
		default:
			throw new UnsupportedOperationException("QFilter operator " + cp);
		}
	}

	private static Collection<?> items(Object value) {
		if (value instanceof Collection) {
			return (Collection<?>) value;
		}
		if (value instanceof Object[]) {
			return Arrays.asList((Object[]) value);
		}
		if (value instanceof long[]) {
			List<Object> list = new ArrayList<>();
			for (long l : (long[]) value) {
				list.add(l);
			}
			return list;
		}
		return Collections.singletonList(value);
	}

	/** Equality as the database sees it: an unset value equals 0, "" and false. */
	public static boolean same(Object a, Object b) {
		a = plain(a);
		b = plain(b);
		if (a == null || b == null) {
			Object other = a == null ? b : a;
			return other == null || isDefault(other);
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return truth(a) == truth(b);
		}
		if (a instanceof Number || b instanceof Number) {
			try {
				return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim())) == 0;
			} catch (NumberFormatException e) {
				return false;
			}
		}
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).getTime() == ((Date) b).getTime();
		}
		return a.toString().equals(b.toString());
	}

	private static Object plain(Object value) {
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getPkValue();
		}
		if (value instanceof Ref) {
			return ((Ref) value).id;
		}
		return value;
	}

	private static boolean isDefault(Object value) {
		if (value instanceof Number) {
			return new BigDecimal(value.toString()).signum() == 0;
		}
		if (value instanceof Boolean) {
			return !(Boolean) value;
		}
		return value.toString().trim().isEmpty();
	}

	private static boolean truth(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		String text = value.toString().trim();
		return "1".equals(text) || "true".equalsIgnoreCase(text);
	}
}
