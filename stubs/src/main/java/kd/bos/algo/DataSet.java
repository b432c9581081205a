// Stand-in of the host platform: a result set of flat rows, read once by iteration.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.host.Query;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
	private static final Pattern CAST = Pattern.compile("(?i)cast\\((\\w+) as (\\w+)\\)\\s+(\\w+)");
	private final List<Row> rows;
	private int position;

	public DataSet(List<Row> rows) {
		this.rows = rows;
	}

	public static DataSet of(List<Map<String, Object>> maps) {
		List<Row> rows = new ArrayList<>();
		for (Map<String, Object> map : maps) {
			rows.add(new Row(map));
		}
		return new DataSet(rows);
	}

	@Override
	public Iterator<Row> iterator() {
		return this;
	}

	@Override
	public boolean hasNext() {
		return position < rows.size();
	}

	@Override
	public Row next() {
		return rows.get(position++);
	}

	/** A new data set of the rows not yet read. */
	public DataSet copy() {
		List<Row> rest = new ArrayList<>();
		for (Row row : rows.subList(position, rows.size())) {
			rest.add(new Row(new LinkedHashMap<>(row.values())));
		}
		return new DataSet(rest);
	}

	public DataSet top(int count) {
		return new DataSet(new ArrayList<>(rows.subList(position, Math.min(rows.size(), position + count))));
	}

	public JoinDataSet join(DataSet right) {
		return new JoinDataSet(rest(), right.rest());
	}

	/** Keeps the rows where "name=value" holds. */
	public DataSet where(String condition) {
		String[] parts = condition.split("=", 2);
		List<Row> kept = new ArrayList<>();
		for (Row row : rest()) {
			if (Query.same(row.get(parts[0].trim()), parts[1].trim())) {
				kept.add(row);
			}
		}
		return new DataSet(kept);
	}

	/** Picks fields: "a", "a as b" or "cast(a as String) b". */
	public DataSet select(String[] fields) {
		List<Row> selected = new ArrayList<>();
		for (Row row : rest()) {
			Map<String, Object> values = new LinkedHashMap<>();
			for (String field : fields) {
				Matcher cast = CAST.matcher(field.trim());
				if (cast.matches()) {
					Object value = row.get(cast.group(1));
					values.put(cast.group(3), value == null ? null : value.toString());
				} else {
					String[] column = Query.column(field);
					values.put(column[1], row.get(column[0]));
				}
			}
			selected.add(new Row(values));
		}
		return new DataSet(selected);
	}

	List<Row> rest() {
		return rows.subList(position, rows.size());
	}

	@Override
	public void close() {
		position = rows.size();
	}
}
