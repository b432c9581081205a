// Stand-in of the host platform: gives new records and their entry rows primary keys from the store's sequence.
package kd.bos.orm.sequence;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;
import kd.bos.host.Store;

public class SequenceReader {
	/** The stand-in has one store, so the route does not matter. */
	public SequenceReader(DBRoute route) {
	}

	/** Sets an id on each object, and on each of its entry rows, that has none. */
	public void autoSetPrimaryKey(DynamicObject[] dataEntities, IDataEntityType type) {
		for (DynamicObject obj : dataEntities) {
			Store.walk(obj, record -> {
				if (Store.isNew(record.rawValues().get("id"))) {
					record.set("id", Store.get().nextId());
				}
			});
		}
	}
}
