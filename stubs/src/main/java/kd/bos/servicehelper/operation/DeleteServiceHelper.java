// Stand-in of the host platform: removes records from the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
	public static int delete(String entityName, QFilter[] filters) {
		int count = 0;
		for (DynamicObject bill : Query.load(entityName, filters)) {
			if (Store.get().delete(entityName, bill.getPkValue())) {
				count++;
			}
		}
		System.err.println("[delete] " + entityName + " " + count);
		return count;
	}
}
