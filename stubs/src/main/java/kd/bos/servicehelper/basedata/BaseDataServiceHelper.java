// Stand-in of the host platform: master-data lookups: unit conversions of a material, a company's accounting info.
package kd.bos.servicehelper.basedata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
	/**
	 * The conversion of the material (bd_material id) from one unit to another: a record with
	 * numerator and denominator (1 source unit = numerator/denominator target units), read from
	 * bd_measureunitconv (material, srcunit, desunit; a record without material holds for all),
	 * either way round; 1/1 for the same unit; null when none.
	 */
	public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
		if (srcUnitId != null && srcUnitId.equals(desUnitId)) {
			return conv(1L, 1L);
		}
		List<DynamicObject> convs = Query.load("bd_measureunitconv", new QFilter("srcunit", "in", new Object[] { srcUnitId, desUnitId }).toArray());
		for (Object material : new Object[] { materialId, 0L }) {
			for (DynamicObject row : convs) {
				if (row.getLong("material") != ((Long) material).longValue()) {
					continue;
				}
				if (row.getLong("srcunit") == srcUnitId && row.getLong("desunit") == desUnitId) {
					return conv(row.get("numerator"), row.get("denominator"));
				}
				if (row.getLong("srcunit") == desUnitId && row.getLong("desunit") == srcUnitId) {
					return conv(row.get("denominator"), row.get("numerator"));
				}
			}
		}
		return null;
	}

	private static DynamicObject conv(Object numerator, Object denominator) {
		DynamicObject conv = Store.newObject("bd_measureunitconv");
		conv.set("numerator", numerator);
		conv.set("denominator", denominator);
		return conv;
	}

	/**
	 * The company's accounting info from its accounting book (gl_accountbook of org = company):
	 * "baseCurrencyID" and "exchangeRateTableID"; empty when the company has no book.
	 */
	public static Map<String, Long> getBaseAccountingInfo(Long companyId) {
		Map<String, Long> info = new HashMap<>();
		for (DynamicObject book : Query.load("gl_accountbook", new QFilter("org", "=", companyId).toArray())) {
			if (book.getLong("basecurrency") != 0L) {
				info.put("baseCurrencyID", book.getLong("basecurrency"));
				info.put("exchangeRateTableID", book.getLong("exratetable"));
				break;
			}
		}
		return info;
	}
}
