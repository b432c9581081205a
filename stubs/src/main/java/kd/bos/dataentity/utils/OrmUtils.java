// Stand-in of the host platform: copies a record or row, optionally without its ids.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.IDataEntityBase;
import kd.bos.host.Store;

public class OrmUtils {
	public static Object clone(IDataEntityBase dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
		// onlyDbProperty is ignored here, but the host copies only stored fields when it is true.
		DynamicObject copy = Store.copy((DynamicObject) dataEntity, null, false);
		if (clearPrimaryKeyValue) {
			Store.walk(copy, obj -> obj.rawValues().remove("id"));
		}
		return copy;
	}
}
