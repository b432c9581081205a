// Stand-in of the host platform: the table of a bill or entry, named in link rows by its id (_stableid).
package kd.bos.entity.botp.runtime;

public class TableDefine {
	private final Long tableId;

	public TableDefine(Long tableId) {
		this.tableId = tableId;
	}

	public Long getTableId() {
		return tableId;
	}
}
