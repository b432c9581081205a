// Stand-in of the host platform: org structure lookups: an org's company, the orgs that supply an org.
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class OrgUnitServiceHelper {
	/** The company of the org (bos_org field "company"), as a map with id, number and name; null when none. */
	public static Map<String, Object> getCompanyByOrg(Long orgId, boolean includeSelf, boolean checkPermission) {
		DynamicObject org = Store.get().load("bos_org", orgId);
		DynamicObject company = org == null ? null : org.getDynamicObject("company");
		if (company == null) {
			return null;
		}
		Map<String, Object> map = new HashMap<>();
		map.put("id", company.getPkValue());
		map.put("number", company.get("number"));
		map.put("name", company.get("name"));
		return map;
	}

	/** The orgs related to the org: bos_org_relation records (fromorg, fromview, toorg, toview). */
	public static List<Long> getFromOrgs(String fromViewType, Long toOrgId, String toViewType) {
		List<Long> orgs = new java.util.ArrayList<>();
		for (DynamicObject relation : Store.get().loadAll("bos_org_relation")) {
			if (fromViewType.equals(relation.getString("fromview")) && toViewType.equals(relation.getString("toview"))
					&& relation.getLong("toorg.id") == toOrgId && relation.getDynamicObject("fromorg") != null) {
				orgs.add(relation.getLong("fromorg.id"));
			}
		}
		return orgs;
	}
}
