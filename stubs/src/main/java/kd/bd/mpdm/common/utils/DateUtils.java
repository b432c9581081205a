// Stand-in of the master-data app: date helpers.
package kd.bd.mpdm.common.utils;

import java.util.Date;

public class DateUtils {

	/**
	 * @return the date cut to the day
	 */
	public static Date getShortDate(Date date) {
		throw new UnsupportedOperationException("issue 8: DateUtils.getShortDate");
	}
}
