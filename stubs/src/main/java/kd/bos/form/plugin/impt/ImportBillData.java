// Stand-in of the host platform: one bill of a batch import: its data, its source rows and the entity mapping.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {
	private final JSONObject data;
	private final int startIndex;
	private final int endIndex;
	private final ImportEntityMapping entityMapping;

	public ImportBillData(JSONObject data, int startIndex, int endIndex, ImportEntityMapping entityMapping) {
		this.data = data;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.entityMapping = entityMapping;
	}

	public boolean isEmpty() {
		return data == null || data.isEmpty();
	}

	public JSONObject getData() {
		return data;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getEndIndex() {
		return endIndex;
	}

	public ImportEntityMapping getEntityMapping() {
		return entityMapping;
	}
}
