package kd.mmc.om.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Helpers for ids of records.
 */
public class OMDyObjUtil {

	/**
	 * @return the id of a record, the value of a Long, null otherwise
	 */
	public static Long getDyObjId(Object value) {
		if (value instanceof DynamicObject) {
			Object pk = ((DynamicObject) value).getPkValue();
			// A non-numeric key, such as a string id, gives null.
			return pk instanceof Number ? Long.valueOf(((Number) pk).longValue()) : null;
		}
		if (value instanceof Long) {
			return (Long) value;
		}
		return null;
	}

	/**
	 * @return whether the id is set (not null and not 0)
	 */
	public static boolean isNotEmptyId(Long id) {
		// 0 counts as unset, just like null.
		return id != null && id.longValue() != 0L;
	}
}
