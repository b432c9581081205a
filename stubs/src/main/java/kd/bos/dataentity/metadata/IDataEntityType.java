// Stand-in of the host platform: the type of a record or entry row.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
	String getName();

	String getDBRouteKey();
}
