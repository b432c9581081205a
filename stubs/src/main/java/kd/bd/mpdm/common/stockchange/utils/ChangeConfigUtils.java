// Stand-in of the master-data app: the change configuration (which fields a change may carry).
// It is the "changeconfig" section of metadata.json: per change entity, the entry key lists all
// fields of that entry a change carries, and "b" the fields a change of type B (modify) overwrites.
package kd.bd.mpdm.common.stockchange.utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Metadata;

public class ChangeConfigUtils {

	/**
	 * @return the configured entry fields of the entity for the given page
	 */
	public static String[] getEntryFields(String entity, String page) {
		List<String> fields = list(entity, page);
		return fields.toArray(new String[fields.size()]);
	}

	/**
	 * @return all configured fields of the entity's entry
	 */
	public static Set<String> getAllEntryFields(String entity, String entryKey) {
		return new LinkedHashSet<>(list(entity, entryKey));
	}

	private static List<String> list(String entity, String key) {
		JSONObject config = Metadata.section("changeconfig").getJSONObject(entity);
		JSONArray fields = config == null ? null : config.getJSONArray(key);
		return fields == null ? new ArrayList<String>() : fields.toJavaList(String.class);
	}
}
