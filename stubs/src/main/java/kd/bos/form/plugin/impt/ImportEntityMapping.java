// Stand-in of the host platform: the columns of an import template for a bill or entry, and the entries' mappings.
package kd.bos.form.plugin.impt;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ImportEntityMapping {
	private final Map<String, ColInfo> cols = new LinkedHashMap<>();
	private final Map<String, ImportEntityMapping> entries = new LinkedHashMap<>();

	/** The columns by field key. */
	public Map<String, ColInfo> getCols() {
		return cols;
	}

	/** The mappings of the entries by entry key. */
	public Map<String, ImportEntityMapping> getEntries() {
		return entries;
	}

	public static class ColInfo {
		private final String displayName;
		private final DynamicProperty property;

		public ColInfo(String displayName, DynamicProperty property) {
			this.displayName = displayName;
			this.property = property;
		}

		public String getDisplayName() {
			return displayName;
		}

		public DynamicProperty getProperty() {
			return property;
		}
	}
}
