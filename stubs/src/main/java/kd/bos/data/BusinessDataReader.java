// Stand-in of the host platform: fills the references of loaded records.
package kd.bos.data;

import kd.bos.entity.MainEntityType;

public class BusinessDataReader {
	/** Nothing to do here: the stand-in's records load a reference from the store when it is read. */
	public static void loadRefence(Object[] dataEntities, MainEntityType type) {
	}
}
