// Stand-in of the master-data app: date helpers.
package kd.bd.mpdm.common.utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	/**
	 * @return the date cut to the day
	 */
	public static Date getShortDate(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}
}
