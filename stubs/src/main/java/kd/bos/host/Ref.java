// Stand-in of the host platform: a stored reference to another record or entry row.
package kd.bos.host;

public final class Ref {
	public final String entity;
	public final Object id;

	public Ref(String entity, Object id) {
		this.entity = entity;
		this.id = id;
	}

	@Override
	public String toString() {
		return entity + "#" + id;
	}
}
