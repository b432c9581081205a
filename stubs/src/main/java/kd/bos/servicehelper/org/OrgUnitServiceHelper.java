// Stand-in of the host platform: org structure lookups: an org's company, the orgs that supply an org.
package kd.bos.servicehelper.org;

import java.util.List;
import java.util.Map;

public class OrgUnitServiceHelper {
	public static Map<String, Object> getCompanyByOrg(Long orgId, boolean includeSelf, boolean checkPermission) {
		throw new UnsupportedOperationException("issue 6: company of org " + orgId);
	}

	public static List<Long> getFromOrgs(String fromViewType, Long toOrgId, String toViewType) {
		throw new UnsupportedOperationException("issue 6: orgs of view " + fromViewType + " that supply org " + toOrgId + " in view " + toViewType);
	}
}
