/*
 * Finds the accounting org that is related to a production org, then returns either its latest
 * close date or its name. Both public methods call getAcctOrgId, so they agree on which accounting
 * org is meant. When no accounting org is found, both return null.
 */
package kd.mmc.om.common.utils;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * The accounting org of a production org and its closed period.
 */
public class AcctOrgCloseDateUtil {

	/** 核算视图 */
	private static final String VIEW_ACCOUNTING = "10";
	/** 生产视图 */
	private static final String VIEW_PRODUCTION = "05";

	/**
	 * @return the latest close date (cal_closeperiod) of the org's accounting org; null when none
	 */
	public static Date getAcctOrgCloseDate(Long orgId) {
		Long acctOrgId = getAcctOrgId(orgId);
		if (acctOrgId == null) {
			return null;
		}
		// This keeps a running maximum: null dates are skipped, and a later date replaces an
		// earlier one. With no cal_closeperiod rows, or only null dates, the result stays null.
		Date closeDate = null;
		for (DynamicObject close : QueryServiceHelper.query("cal_closeperiod", "closedate", new QFilter[] { new QFilter("org", "=", acctOrgId) })) {
			Date date = close.getDate("closedate");
			if (date != null && (closeDate == null || date.after(closeDate))) {
				closeDate = date;
			}
		}
		return closeDate;
	}

	public static String getAcctOrgName(Long orgId) {
		Long acctOrgId = getAcctOrgId(orgId);
		// This returns null when there is no accounting org or the cached bos_org record is not
		// found; otherwise it gives that org's name.
		DynamicObject acctOrg = acctOrgId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(acctOrgId, "bos_org");
		return acctOrg == null ? null : acctOrg.getString("name");
	}

	private static Long getAcctOrgId(Long orgId) {
		// The org relation is looked up across the accounting view ("10") and the production view
		// ("05"). When several orgs come back, only the first is used; a null or empty list gives
		// null.
		List<Long> acctOrgs = OrgUnitServiceHelper.getFromOrgs(VIEW_ACCOUNTING, orgId, VIEW_PRODUCTION);
		return acctOrgs == null || acctOrgs.isEmpty() ? null : acctOrgs.get(0);
	}
}
