// Stand-in of the remote service scm/pur/IBillGenericService: unaudits and deletes the collaborative
// component lists (pur_modulelist) of order entries; it refuses a list on which components were
// already issued (a row with actissueqty above zero).
package stubs.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class IBillGenericService {

	public Map<String, Object> unAuditAndDeletePurModuleList(Map<String, Object> param) {
		String entityName = (String) param.get("entityName");
		List<String> done = new ArrayList<>();
		StringJoiner message = new StringJoiner("; ");
		for (Object orderEntryId : (List<?>) param.get("ids")) {
			QFilter filter = new QFilter("orderentryid", "=", Long.valueOf(String.valueOf(orderEntryId)));
			String refused = null;
			for (DynamicObject list : BusinessDataServiceHelper.load(entityName, "id", new QFilter[] { filter })) {
				for (DynamicObject row : list.getDynamicObjectCollection("entryentity")) {
					if (row.getBigDecimal("actissueqty").signum() > 0) {
						refused = list.getString("billno");
					}
				}
			}
			if (refused != null) {
				message.add(entityName + " " + refused + " has issued components");
				continue;
			}
			int deleted = DeleteServiceHelper.delete(entityName, new QFilter[] { filter });
			System.err.println("[service] " + entityName + " of order entry " + orderEntryId + ": " + deleted + " unaudited and deleted");
			done.add(String.valueOf(orderEntryId));
		}
		Map<String, Object> result = new HashMap<>();
		result.put("success", message.length() == 0);
		result.put("ids", done);
		result.put("message", message.toString());
		return result;
	}
}
