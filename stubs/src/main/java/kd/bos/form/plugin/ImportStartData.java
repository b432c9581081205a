// Stand-in of the host platform: the start options of a batch import; here only its import types.
package kd.bos.form.plugin;

public class ImportStartData {
	public enum ImportStartTypeEnum {
		NEW("new"), OVERRIDE("override");

		private final String type;

		ImportStartTypeEnum(String type) {
			this.type = type;
		}

		public String getType() {
			return type;
		}
	}
}
