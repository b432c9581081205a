// Stand-in of the master-data app: the book date of a date in an org.
package kd.bd.mpdm.business.helper;

import java.util.Date;

public class DateChangeProHelper {

	public static Date getBookDate(Date date, Long orgId) {
		throw new UnsupportedOperationException("issue 10: DateChangeProHelper.getBookDate");
	}
}
