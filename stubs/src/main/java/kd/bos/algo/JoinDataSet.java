// Stand-in of the host platform: an inner join of two data sets on equal fields.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.Query;

public class JoinDataSet {
	private final List<Row> left;
	private final List<Row> right;
	private final List<String[]> conditions = new ArrayList<>();
	private String[] fields;

	JoinDataSet(List<Row> left, List<Row> right) {
		this.left = left;
		this.right = right;
	}

	public JoinDataSet select(String[] fields) {
		this.fields = fields;
		return this;
	}

	public JoinDataSet on(String leftField, String rightField) {
		conditions.add(new String[] { leftField, rightField });
		return this;
	}

	public DataSet finish() {
		List<Row> joined = new ArrayList<>();
		for (Row l : left) {
			for (Row r : right) {
				boolean match = true;
				for (String[] on : conditions) {
					Object a = l.get(on[0]);
					Object b = r.get(on[1]);
					match &= a != null && b != null && Query.same(a, b);
				}
				if (match) {
					Map<String, Object> values = new LinkedHashMap<>();
					for (String field : fields) {
						values.put(field, l.values().containsKey(field) || r.get(field) == null ? l.get(field) : r.get(field));
					}
					joined.add(new Row(values));
				}
			}
		}
		return new DataSet(joined);
	}
}
