// Stand-in of the host platform: a text in the current language.
package kd.bos.dataentity.entity;

public class LocaleString {
	private final String text;

	public LocaleString(String text) {
		this.text = text;
	}

	public static LocaleString fromMap(java.util.Map<String, String> map) {
		return new LocaleString(map == null || map.isEmpty() ? null : map.values().iterator().next());
	}

	public String getLocaleValue() {
		return text;
	}

	@Override
	public String toString() {
		return text;
	}
}
