// Stand-in of the host platform: the app's metadata (src/main/resources/metadata.json): the
// plug-ins and validators bound to each entity and operation, convert rules, import and event
// bindings and the entity aliases.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class Metadata {
	private static JSONObject root;

	private Metadata() {
	}

	public static synchronized JSONObject root() {
		if (root == null) {
			try (InputStream in = Metadata.class.getResourceAsStream("/metadata.json")) {
				byte[] bytes = new byte[0];
				if (in != null) {
					java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
					byte[] buf = new byte[8192];
					for (int n; (n = in.read(buf)) > 0;) {
						out.write(buf, 0, n);
					}
					bytes = out.toByteArray();
				}
				root = bytes.length == 0 ? new JSONObject() : JSON.parseObject(new String(bytes, StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return root;
	}

	public static JSONObject section(String name) {
		JSONObject section = root().getJSONObject(name);
		return section == null ? new JSONObject() : section;
	}

	/** The entity number whose records the entity shares ("aliases"), else the number itself. */
	public static String alias(String entity) {
		String alias = section("aliases").getString(entity);
		return alias == null ? entity : alias;
	}

	/** The class names bound to an entity's operation under "plugins" or "validators". */
	public static List<String> operation(String entity, String opKey, String kind) {
		return list("operations", entity, opKey, kind);
	}

	/** The names listed at the path of keys in the section; empty when there is none. */
	public static List<String> list(String section, String... keys) {
		JSONObject node = section(section);
		for (int i = 0; i < keys.length - 1 && node != null; i++) {
			node = node.getJSONObject(keys[i]);
		}
		JSONArray list = node == null ? null : node.getJSONArray(keys[keys.length - 1]);
		return list == null ? new ArrayList<String>() : list.toJavaList(String.class);
	}
}
