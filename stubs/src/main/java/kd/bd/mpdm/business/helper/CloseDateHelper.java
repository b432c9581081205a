// Stand-in of the master-data app: the book date of a pushed bill from its date and the org's closed period.
package kd.bd.mpdm.business.helper;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class CloseDateHelper {

	/**
	 * Sets the bill's bookdate, where it has none, from its business date (biztime, else today);
	 * a date on or before the latest inventory close date of its org (im_closeaccount: org,
	 * closedate) moves to the day after it.
	 */
	public static void initBookDate(String targetEntity, DynamicObject bill, MainEntityType sourceType) {
		if (bill.getDate("bookdate") != null) {
			return;
		}
		Date date = bill.getDate("biztime") != null ? bill.getDate("biztime") : new Date();
		Date closeDate = null;
		for (DynamicObject close : Query.load("im_closeaccount", new QFilter("org", "=", bill.getLong("org")).toArray())) {
			Date d = close.getDate("closedate");
			if (d != null && (closeDate == null || d.after(closeDate))) {
				closeDate = d;
			}
		}
		Calendar day = Calendar.getInstance();
		day.setTime(closeDate != null && !date.after(closeDate) ? closeDate : date);
		if (closeDate != null && !date.after(closeDate)) {
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		bill.set("bookdate", day.getTime());
	}
}
