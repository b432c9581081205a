// Stand-in of the host platform: a selected bill, or one entry row of it, in a list.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
	private final Object primaryKeyValue;
	private Object entryPrimaryKeyValue;

	public ListSelectedRow(Object primaryKeyValue) {
		this.primaryKeyValue = primaryKeyValue;
	}

	public Object getPrimaryKeyValue() {
		return primaryKeyValue;
	}

	/** The convert takes the entry from its rule's source entry. */
	public void setEntryEntityKey(String entryEntityKey) {
	}

	public Object getEntryPrimaryKeyValue() {
		return entryPrimaryKeyValue;
	}

	public void setEntryPrimaryKeyValue(Object entryPrimaryKeyValue) {
		this.entryPrimaryKeyValue = entryPrimaryKeyValue;
	}
}
