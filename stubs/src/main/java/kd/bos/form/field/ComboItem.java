// Stand-in of the host platform: one option of a drop-down: caption and value.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {
	private final String value;

	/**
	 * The caption is dropped here; the host's ComboItem keeps it.
	 */
	public ComboItem(LocaleString caption, String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
