// Stand-in of the master-data app: the book date of a pushed bill from its date and the org's closed period.
package kd.bd.mpdm.business.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class CloseDateHelper {

	/**
	 * Sets the bill's bookdate, where it has none, from its business date (biztime, else today);
	 * a date on or before the latest inventory close date of its org (im_closeaccount: org,
	 * closedate) moves to the day after it.
	 */
	public static void initBookDate(String targetEntity, DynamicObject bill, MainEntityType sourceType) {
		if (bill.getDate("bookdate") == null) {
			Date date = bill.getDate("biztime") != null ? bill.getDate("biztime") : new Date();
			bill.set("bookdate", DateChangeProHelper.getBookDate(date, "im_closeaccount", bill.getLong("org")));
		}
	}
}
