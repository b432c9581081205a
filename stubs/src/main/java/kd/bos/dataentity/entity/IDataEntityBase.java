// Stand-in of the host platform: the common type of records and rows.
package kd.bos.dataentity.entity;

public interface IDataEntityBase {
}
