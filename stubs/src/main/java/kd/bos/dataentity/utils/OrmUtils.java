// Stand-in of the host platform: copies a record or row, optionally without its ids.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.IDataEntityBase;
import kd.bos.host.Store;

public class OrmUtils {
	public static Object clone(IDataEntityBase dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
		DynamicObject copy = Store.copy((DynamicObject) dataEntity, null, false);
		if (clearPrimaryKeyValue) {
			clearIds(copy);
		}
		return copy;
	}

	private static void clearIds(DynamicObject obj) {
		obj.rawValues().remove("id");
		for (Object value : obj.rawValues().values()) {
			if (value instanceof DynamicObjectCollection) {
				for (DynamicObject row : (DynamicObjectCollection) value) {
					clearIds(row);
				}
			}
		}
	}
}
