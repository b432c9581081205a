// Stand-in of the master-data app: the stock-row fields of a stock change bill.
package kd.bd.mpdm.common.stockchange.utils;

import java.util.Set;

public class StockChangeUtils {

	public static Set<String> getAllStockEentryFields(String entity) {
		throw new UnsupportedOperationException("issue 7: StockChangeUtils.getAllStockEentryFields");
	}
}
