// Stand-in of the master-data app: the stock-row fields of a stock change bill.
package kd.bd.mpdm.common.stockchange.utils;

import java.util.Set;

public class StockChangeUtils {

	/** The stock-row (stockentry) fields a change of the entity carries, from the change configuration. */
	public static Set<String> getAllStockEentryFields(String entity) {
		return ChangeConfigUtils.getAllEntryFields(entity, "stockentry");
	}
}
