// Stand-in of the master-data app: book dates of manufacturing orders and their change bills.
package kd.bd.mpdm.business.mftorder;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class OrderBookDateService {

	public static boolean bookDateEqualsBizDate() {
		throw new UnsupportedOperationException("issue 8: OrderBookDateService.bookDateEqualsBizDate");
	}

	/**
	 * @return "productOrgAndBookDateMap" and "maxInvOrgAndBookDateMap": org id -> book date
	 */
	public static Map<String, Map<Long, Date>> makeupOrgDates(Set<Long> orderEntryIds, DynamicObject[] orders) {
		throw new UnsupportedOperationException("issue 8: OrderBookDateService.makeupOrgDates");
	}

	public static boolean isXbillFillBeginBookDate(DynamicObject matchEntry, DynamicObject[] orders) {
		throw new UnsupportedOperationException("issue 8: OrderBookDateService.isXbillFillBeginBookDate");
	}

	public static Date queryBookDateWithCompare(DynamicObject xBill, DynamicObject matchEntry,
			Map<Long, Date> productOrgAndBookDateMap, Map<Long, Date> maxInvOrgAndBookDateMap, Date xBillDate,
			Date srcBookDate, boolean isClose, Date srcCloseBookDate, boolean isSrcClose) {
		throw new UnsupportedOperationException("issue 8: OrderBookDateService.queryBookDateWithCompare");
	}

	/**
	 * @return change bill entry id -> book date
	 */
	public static Map<Long, Date> queryXbillEntryAndSrcBookDate(List<ExtendedDataEntity> xBills, String orderEntity) {
		throw new UnsupportedOperationException("issue 8: OrderBookDateService.queryXbillEntryAndSrcBookDate");
	}
}
