package kd.mmc.om.common.utils;

import java.util.Date;

/**
 * The accounting org of a production org and its closed period.
 */
public class AcctOrgCloseDateUtil {

	public static Date getAcctOrgCloseDate(Long orgId) {
		throw new UnsupportedOperationException("issue 10: AcctOrgCloseDateUtil.getAcctOrgCloseDate");
	}

	public static String getAcctOrgName(Long orgId) {
		throw new UnsupportedOperationException("issue 10: AcctOrgCloseDateUtil.getAcctOrgName");
	}
}
