// Stand-in of the master-data app: the book date of a pushed bill from its date and the org's closed period.
package kd.bd.mpdm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class CloseDateHelper {

	/**
	 * Sets the bill's bookdate from its date and the closed period of its org.
	 */
	public static void initBookDate(String targetEntity, DynamicObject bill, MainEntityType sourceType) {
		throw new UnsupportedOperationException("issue 6: CloseDateHelper.initBookDate");
	}
}
