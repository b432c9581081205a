// Stand-in of the host platform: one flat row of a query; names are matched in any case.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class Row {
	private final Map<String, Object> values;

	public Row(Map<String, Object> values) {
		this.values = values;
	}

	/** The stand-in's own: the values by selected name. */
	public Map<String, Object> values() {
		return values;
	}

	public Object get(String name) {
		if (values.containsKey(name)) {
			return values.get(name);
		}
		for (Map.Entry<String, Object> e : values.entrySet()) {
			if (e.getKey().equalsIgnoreCase(name)) {
				return e.getValue();
			}
		}
		return null;
	}

	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : value.toString();
	}

	public Long getLong(String name) {
		Object value = get(name);
		return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
	}

	public Integer getInteger(String name) {
		Object value = get(name);
		return value == null ? null : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
	}

	public BigDecimal getBigDecimal(String name) {
		Object value = get(name);
		return value == null ? null : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
	}

	public Boolean getBoolean(String name) {
		Object value = get(name);
		return value == null ? Boolean.FALSE : value instanceof Boolean ? (Boolean) value
				: "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
	}

	public Date getDate(String name) {
		return (Date) get(name);
	}

	@Override
	public String toString() {
		return new LinkedHashMap<>(values).toString();
	}
}
