// Stand-in of the host platform: hands out entity types and table definitions by entity number.
package kd.bos.entity;

import kd.bos.entity.botp.runtime.TableDefine;

public class EntityMetadataCache {
	public static MainEntityType getDataEntityType(String entityNumber) {
		return new MainEntityType(entityNumber);
	}

	/** The table of the entity's header (entityKey = entityNumber) or of an entry; its id is derived from the name. */
	public static TableDefine loadTableDefine(String entityNumber, String entityKey) {
		String table = entityNumber.equals(entityKey) ? entityNumber : entityNumber + "." + entityKey;
		return new TableDefine(table.hashCode() & 0x7fffffffL);
	}
}
