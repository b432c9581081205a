// Stand-in of the host platform: the runner's push and draw through the convert pipeline.
package kd.bos.host;

import com.alibaba.fastjson.JSONObject;

public final class Converts {
	private Converts() {
	}

	/** push DB RULE_ID ID[:ENTRY_ID]...: the targets are saved through the target's save operation. */
	public static JSONObject push(String ruleId, java.util.List<String> selections) {
		throw new UnsupportedOperationException("issue 4: push");
	}

	/** draw DB RULE_ID TARGET_BILL.json: the sources that pass the draw filter. */
	public static JSONObject draw(String ruleId, JSONObject targetBill) {
		throw new UnsupportedOperationException("issue 4: draw");
	}
}
