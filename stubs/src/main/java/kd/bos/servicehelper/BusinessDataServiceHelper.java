// Stand-in of the host platform: loads whole records from the store (copies).
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
	public static DynamicObject loadSingle(Object pk, String entityName) {
		return Store.get().load(entityName, pk);
	}

	/**
	 * selectProperties is ignored here and the whole record is loaded, unlike the platform, which
	 * loads only the listed properties; the other overloads taking it ignore it too.
	 */
	public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
		return Store.get().load(entityName, pk);
	}

	public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
		List<DynamicObject> bills = Query.load(entityName, filters);
		return bills.isEmpty() ? null : bills.get(0);
	}

	public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
		return loadSingle(entityName, filters);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
		return Store.get().load(entityName, pk);
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
		return Query.load(entityName, filters).toArray(new DynamicObject[0]);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
		Map<Object, DynamicObject> bills = new LinkedHashMap<>();
		for (DynamicObject bill : Query.load(entityName, filters)) {
			bills.put(bill.getPkValue(), bill);
		}
		return bills;
	}

	public static DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(DynamicObjectType.of(entityName));
	}
}
