// Stand-in of the master-data app: component list quantities and the org's app parameters.
package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class MPDMMftGenStocksUtils {

	/**
	 * @return the consumed quantity of a component row: the row's standard quantity (its demand
	 *         quantity when the transaction type considers loss) per product, times the products
	 *         stocked in on the order entry (qualified, unqualified, waiting for check, scrapped),
	 *         rounded to the row unit's precision (without one, to the scale of that quantity)
	 */
	public static BigDecimal aculUseQty(DynamicObject stockEntry, Long orderEntryId, DynamicObject transactionType,
			String orderEntity) {
		DynamicObjectCollection rows = QueryServiceHelper.query(orderEntity,
				"treeentryentity.baseqty as baseqty,treeentryentity.quainwaqty as quainwaqty,treeentryentity.unquainwaqty as unquainwaqty,"
						+ "treeentryentity.waitcheckqty as waitcheckqty,treeentryentity.scrinwaqty as scrinwaqty",
				new QFilter[] { new QFilter("treeentryentity.id", "=", orderEntryId) });
		if (rows.isEmpty() || rows.get(0).getBigDecimal("baseqty").signum() == 0) {
			return BigDecimal.ZERO;
		}
		DynamicObject row = rows.get(0);
		BigDecimal stockedIn = row.getBigDecimal("quainwaqty").add(row.getBigDecimal("unquainwaqty"))
				.add(row.getBigDecimal("waitcheckqty")).add(row.getBigDecimal("scrinwaqty"));
		boolean considerLoss = transactionType != null && transactionType.getBoolean("isconsiderloss");
		BigDecimal perOrder = stockEntry.getBigDecimal(considerLoss ? "demandqty" : "standqty");
		DynamicObject unit = stockEntry.getDynamicObject("materialunitid");
		int precision = unit == null || unit.get("precision") == null ? perOrder.scale() : unit.getInt("precision");
		return perOrder.multiply(stockedIn).divide(row.getBigDecimal("baseqty"), precision, RoundingMode.HALF_UP);
	}

	/**
	 * @return the work-in-process quantity of a component row (its useqty already set)
	 */
	public static BigDecimal aculWIPQty(DynamicObject stockEntry) {
		// net issued (issued - returned + fed) less what was consumed and scrapped
		return stockEntry.getBigDecimal("actissueqty").subtract(stockEntry.getBigDecimal("rejectedqty"))
				.add(stockEntry.getBigDecimal("feedingqty")).subtract(stockEntry.getBigDecimal("useqty"))
				.subtract(stockEntry.getBigDecimal("scrapqty"));
	}

	/**
	 * @return the org's app parameters by name, from the stored bos_appparameter record of the org
	 *         (fields other than id and org are the parameters); the app is the one of the asking
	 *         entity, here always om. A parameter that is not stored reads as false.
	 */
	public static Map<String, Object> getPmAppParameterMap(Long orgId, String entity) {
		Map<String, Object> params = new HashMap<String, Object>() {
			@Override
			public Object get(Object key) {
				return containsKey(key) ? super.get(key) : Boolean.FALSE;
			}
		};
		DynamicObject record = BusinessDataServiceHelper.loadSingle("bos_appparameter",
				new QFilter[] { new QFilter("org", "=", orgId) });
		if (record != null) {
			params.putAll(record.rawValues());
			params.remove("id");
			params.remove("org");
		}
		return params;
	}
}
