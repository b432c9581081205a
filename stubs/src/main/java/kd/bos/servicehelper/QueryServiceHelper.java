// Stand-in of the host platform: flat queries over the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return query(entityName, selectFields, filters, null);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
		DynamicObjectType type = DynamicObjectType.of(entityName + ".query");
		DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
		for (Map<String, Object> values : Query.select(entityName, selectFields, filters, orderBys)) {
			DynamicObject row = new DynamicObject(type);
			row.rawValues().putAll(values);
			rows.add(row);
		}
		return rows;
	}

	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
		return DataSet.of(Query.select(entityName, selectFields, filters, orderBys));
	}

	public static boolean exists(String entityName, QFilter[] filters) {
		return !Query.load(entityName, filters).isEmpty();
	}

	public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
		List<Object> ids = new ArrayList<>();
		for (Map<String, Object> row : Query.select(entityName, "id", filters, orderBys)) {
			if (top < 0 || ids.size() < top) {
				ids.add(row.get("id"));
			}
		}
		return ids;
	}
}
