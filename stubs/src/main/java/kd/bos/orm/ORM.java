// Stand-in of the host platform: creates records and entry rows of a type.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class ORM {
	public static ORM create() {
		return new ORM();
	}

	/** A new empty record ("entity") or entry row ("entity.entry"). */
	public DynamicObject newDynamicObject(String fullName) {
		return Store.newObject(fullName);
	}
}
