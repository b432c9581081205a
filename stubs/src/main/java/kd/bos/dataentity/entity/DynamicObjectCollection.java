// Stand-in of the host platform: the rows of an entry; a live list owned by its parent record.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private static final long serialVersionUID = 1L;
	private final DynamicObjectType type;
	private Object parent;

	public DynamicObjectCollection() {
		this(null, null);
	}

	public DynamicObjectCollection(DynamicObjectType type, Object parent) {
		this.type = type;
		this.parent = parent;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	void setParent(Object parent) {
		this.parent = parent;
		for (DynamicObject row : this) {
			row.setParent(parent);
		}
	}

	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(type);
		add(row);
		return row;
	}

	@Override
	public boolean add(DynamicObject row) {
		row.setParent(parent);
		return super.add(row);
	}

	@Override
	public void add(int index, DynamicObject row) {
		row.setParent(parent);
		super.add(index, row);
	}

	public int getRowCount() {
		return size();
	}
}
