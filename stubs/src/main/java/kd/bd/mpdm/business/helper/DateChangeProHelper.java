// Stand-in of the master-data app: the book date of a date in an org.
package kd.bd.mpdm.business.helper;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class DateChangeProHelper {

	/**
	 * The day of the date; when the period of the production org's accounting org (bos_org_relation
	 * view 10 to 05) is closed on or after it (cal_closeperiod: org, closedate), the day after the
	 * latest close.
	 */
	public static Date getBookDate(Date date, Long orgId) {
		List<Long> acctOrgs = OrgUnitServiceHelper.getFromOrgs("10", orgId, "05");
		return acctOrgs.isEmpty() ? DateUtils.getShortDate(date) : getBookDate(date, "cal_closeperiod", acctOrgs.get(0));
	}

	/** As above, with the closes of the org read from closeEntity (org, closedate). */
	static Date getBookDate(Date date, String closeEntity, Long orgId) {
		Date bookDate = DateUtils.getShortDate(date);
		for (DynamicObject close : QueryServiceHelper.query(closeEntity, "closedate", new QFilter[] { new QFilter("org", "=", orgId) })) {
			Date closeDate = close.getDate("closedate");
			if (closeDate != null && !closeDate.before(bookDate)) {
				Calendar next = Calendar.getInstance();
				next.setTime(DateUtils.getShortDate(closeDate));
				next.add(Calendar.DAY_OF_MONTH, 1);
				bookDate = next.getTime();
			}
		}
		return bookDate;
	}
}
