// Stand-in of the master-data app: the book date of a date in an org.
package kd.bd.mpdm.business.helper;

import java.util.Calendar;
import java.util.Date;

import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DateChangeProHelper {

	/**
	 * The day of the date; when the org's period is closed on or after it (cal_closeperiod: org,
	 * closedate), the day after the latest close.
	 */
	public static Date getBookDate(Date date, Long orgId) {
		return getBookDate(date, "cal_closeperiod", orgId);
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
