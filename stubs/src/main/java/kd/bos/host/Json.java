// Stand-in of the host platform: reads and writes the runner's data file (entity number ->
// array of records; an entry is an array of rows; a reference is {"$ref": entity, "id": id}).
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class Json {
	private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?");
	private static final Pattern DECIMAL = Pattern.compile(".*(qty|ratio|rate|numerator|denominator|price|amount|proportion|scrap|hours|inwarmin|inwarmax).*");

	private Json() {
	}

	public static void load(Store store, JSONObject data) {
		for (String entity : data.keySet()) {
			for (Object record : data.getJSONArray(entity)) {
				store.put(entity, toObject(DynamicObjectType.of(entity), (JSONObject) record, null));
			}
		}
	}

	public static DynamicObject toObject(DynamicObjectType type, JSONObject json, Object parent) {
		DynamicObject obj = new DynamicObject(type);
		obj.setParent(parent);
		for (Map.Entry<String, Object> e : json.entrySet()) {
			String name = e.getKey();
			Object value = e.getValue();
			if (value instanceof JSONArray && (((JSONArray) value).isEmpty() || ((JSONArray) value).get(0) instanceof JSONObject)) {
				DynamicObjectCollection rows = new DynamicObjectCollection(type.entryType(name), obj);
				for (Object row : (JSONArray) value) {
					rows.add(toObject(type.entryType(name), (JSONObject) row, obj));
				}
				value = rows;
			} else {
				value = toValue(name, value);
			}
			obj.rawValues().put(name, value);
			type.register(name);
		}
		return obj;
	}

	private static Object toValue(String name, Object value) {
		if (value instanceof JSONObject && ((JSONObject) value).containsKey("$ref")) {
			JSONObject ref = (JSONObject) value;
			return new Ref(ref.getString("$ref"), ref.getLong("id"));
		}
		if ("seq".equals(name) && value instanceof Number) {
			return ((Number) value).intValue();
		}
		// In this stub, a number becomes a BigDecimal only when its field name matches DECIMAL;
		// otherwise it becomes a Long. The platform instead takes each field's type from the
		// entity metadata.
		if (value instanceof BigDecimal || (value instanceof Number && DECIMAL.matcher(name.toLowerCase()).matches())) {
			return new BigDecimal(value.toString());
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof String && DATE.matcher((String) value).matches()) {
			try {
				return new SimpleDateFormat(((String) value).length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd")
						.parse((String) value);
			} catch (ParseException ex) {
				return value;
			}
		}
		return value;
	}

	public static JSONObject dump(Store store) {
		JSONObject data = new JSONObject(true);
		for (Map.Entry<String, java.util.LinkedHashMap<Object, DynamicObject>> e : store.tables().entrySet()) {
			JSONArray records = new JSONArray();
			for (DynamicObject record : e.getValue().values()) {
				records.add(toJson(record));
			}
			data.put(e.getKey(), records);
		}
		return data;
	}

	public static Object toJson(Object value) {
		if (value instanceof DynamicObject) {
			JSONObject json = new JSONObject(true);
			for (Map.Entry<String, Object> e : ((DynamicObject) value).rawValues().entrySet()) {
				json.put(e.getKey(), toJson(e.getValue()));
			}
			return json;
		}
		if (value instanceof Ref) {
			JSONObject json = new JSONObject(true);
			json.put("$ref", ((Ref) value).entity);
			json.put("id", ((Ref) value).id);
			return json;
		}
		if (value instanceof Collection) {
			JSONArray array = new JSONArray();
			for (Object item : (Collection<?>) value) {
				array.add(toJson(item));
			}
			return array;
		}
		if (value instanceof Object[]) {
			return toJson(java.util.Arrays.asList((Object[]) value));
		}
		if (value instanceof Date) {
			String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
			return text.endsWith(" 00:00:00") ? text.substring(0, 10) : text;
		}
		if (value instanceof Map) {
			JSONObject json = new JSONObject(true);
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				json.put(String.valueOf(e.getKey()), toJson(e.getValue()));
			}
			return json;
		}
		return value;
	}
}
