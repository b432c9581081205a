// Stand-in of the master-data app: book dates of manufacturing orders and their change bills.
// The book date of an org is the day after its closed period (bos_org field "closedate");
// whether book dates follow business dates is the global bos_appparameter record's (no org)
// "bookdateequalsbizdate", true when not stored.
package kd.bd.mpdm.business.mftorder;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrderBookDateService {

	public static boolean bookDateEqualsBizDate() {
		for (DynamicObject param : Query.load("bos_appparameter", null)) {
			if (param.get("org") == null && param.get("bookdateequalsbizdate") != null) {
				return param.getBoolean("bookdateequalsbizdate");
			}
		}
		return true;
	}

	/**
	 * @return "productOrgAndBookDateMap" and "maxInvOrgAndBookDateMap": org id -> book date
	 */
	public static Map<String, Map<Long, Date>> makeupOrgDates(Set<Long> orderEntryIds, DynamicObject[] orders) {
		Map<Long, Date> productOrgDates = new HashMap<>();
		Map<Long, Date> maxInvOrgDates = new HashMap<>();
		for (DynamicObject order : orders == null ? new DynamicObject[0] : orders) {
			long orgId = order.getLong("org");
			putIfLater(productOrgDates, orgId, bookDate(orgId));
			for (DynamicObject row : order.getDynamicObjectCollection("treeentryentity")) {
				if (orderEntryIds.contains(row.getLong("id"))) {
					putIfLater(maxInvOrgDates, orgId, bookDate(row.getLong("inwardorg")));
				}
			}
		}
		Map<String, Map<Long, Date>> result = new HashMap<>();
		result.put("productOrgAndBookDateMap", productOrgDates);
		result.put("maxInvOrgAndBookDateMap", maxInvOrgDates);
		return result;
	}

	private static Date bookDate(long orgId) {
		DynamicObject org = orgId == 0L ? null : BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
		Date closeDate = org == null ? null : org.getDate("closedate");
		return closeDate == null ? null : new Date(closeDate.getTime() + 24L * 3600 * 1000);
	}

	private static void putIfLater(Map<Long, Date> dates, Long orgId, Date date) {
		if (date != null && (dates.get(orgId) == null || date.after(dates.get(orgId)))) {
			dates.put(orgId, date);
		}
	}

	/**
	 * The change row fills its begin book date when its order row has none yet (or it is a new row).
	 */
	public static boolean isXbillFillBeginBookDate(DynamicObject matchEntry, DynamicObject[] orders) {
		long entryId = matchEntry.getLong("srcbillentryid");
		for (DynamicObject order : orders == null ? new DynamicObject[0] : orders) {
			for (DynamicObject row : order.getDynamicObjectCollection("treeentryentity")) {
				if (row.getLong("id") == entryId) {
					return row.getDate("beginbookdate") == null;
				}
			}
		}
		return true;
	}

	/**
	 * @return the latest of the change bill's date and the book dates of its org
	 */
	public static Date queryBookDateWithCompare(DynamicObject xBill, DynamicObject matchEntry,
			Map<Long, Date> productOrgAndBookDateMap, Map<Long, Date> maxInvOrgAndBookDateMap, Date xBillDate,
			Date srcBookDate, boolean isClose, Date srcCloseBookDate, boolean isSrcClose) {
		Map<Long, Date> dates = new HashMap<>();
		Long orgId = xBill.getLong("org");
		putIfLater(dates, orgId, xBillDate);
		putIfLater(dates, orgId, productOrgAndBookDateMap == null ? null : productOrgAndBookDateMap.get(orgId));
		putIfLater(dates, orgId, maxInvOrgAndBookDateMap == null ? null : maxInvOrgAndBookDateMap.get(orgId));
		return dates.get(orgId);
	}

	/**
	 * @return change bill entry id -> begin book date of its order row (rows whose order row has one)
	 */
	public static Map<Long, Date> queryXbillEntryAndSrcBookDate(List<ExtendedDataEntity> xBills, String orderEntity) {
		Map<Long, Date> result = new HashMap<>();
		for (ExtendedDataEntity xBill : xBills) {
			for (DynamicObject xRow : xBill.getDataEntity().getDynamicObjectCollection("treeentryentity")) {
				long entryId = xRow.getLong("srcbillentryid");
				if (entryId == 0L) {
					continue;
				}
				for (Map<String, Object> row : Query.select(orderEntity, "treeentryentity.beginbookdate",
						new QFilter[] { new QFilter("treeentryentity.id", "=", entryId) }, null)) {
					if (row.get("treeentryentity.beginbookdate") != null) {
						result.put(xRow.getLong("id"), (Date) row.get("treeentryentity.beginbookdate"));
					}
				}
			}
		}
		return result;
	}
}
