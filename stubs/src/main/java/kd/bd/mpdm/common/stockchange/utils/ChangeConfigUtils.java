// Stand-in of the master-data app: the change configuration (which fields a change may carry).
package kd.bd.mpdm.common.stockchange.utils;

import java.util.Set;

public class ChangeConfigUtils {

	/**
	 * @return the configured entry fields of the entity for the given page
	 */
	public static String[] getEntryFields(String entity, String page) {
		throw new UnsupportedOperationException("issue 7: ChangeConfigUtils.getEntryFields");
	}

	/**
	 * @return all configured fields of the entity's entry
	 */
	public static Set<String> getAllEntryFields(String entity, String entryKey) {
		throw new UnsupportedOperationException("issue 8: ChangeConfigUtils.getAllEntryFields");
	}
}
