// Stand-in of the host platform: the runner's batch import of bills.
package kd.bos.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class Imports {
	private Imports() {
	}

	/** import DB ENTITY ROWS.json: one bill per array element. */
	public static JSONObject run(String entity, JSONArray bills) {
		throw new UnsupportedOperationException("issue 5: import");
	}
}
