// Stand-in of the master-data app: component list quantities and the org's app parameters.
package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class MPDMMftGenStocksUtils {

	/**
	 * @return the consumed quantity of a component row
	 */
	public static BigDecimal aculUseQty(DynamicObject stockEntry, Long orderEntryId, DynamicObject transactionType,
			String orderEntity) {
		throw new UnsupportedOperationException("issue 5: MPDMMftGenStocksUtils.aculUseQty");
	}

	/**
	 * @return the work-in-process quantity of a component row
	 */
	public static BigDecimal aculWIPQty(DynamicObject stockEntry) {
		throw new UnsupportedOperationException("issue 5: MPDMMftGenStocksUtils.aculWIPQty");
	}

	/**
	 * @return the org's app parameters by name
	 */
	public static Map<String, Object> getPmAppParameterMap(Long orgId, String entity) {
		throw new UnsupportedOperationException("issue 7: MPDMMftGenStocksUtils.getPmAppParameterMap");
	}
}
