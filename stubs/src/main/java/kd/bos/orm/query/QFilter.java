// Stand-in of the host platform: a query condition: field path, operator (=, !=, in) and value,
// joined with and.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

public class QFilter {
	private final String property;
	private final String cp;
	private final Object value;
	private final List<QFilter> ands = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp.trim().toLowerCase();
		this.value = value;
	}

	/**
	 * Conditions join only with and in this stub, while the platform's QFilter also offers or.
	 */
	public QFilter and(QFilter other) {
		ands.add(other);
		return this;
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	public String getProperty() {
		return property;
	}

	public String getCP() {
		return cp;
	}

	public Object getValue() {
		return value;
	}

	public List<QFilter> getAnds() {
		return ands;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
		for (QFilter and : ands) {
			text.append(" and ").append(and);
		}
		return text.toString();
	}
}
