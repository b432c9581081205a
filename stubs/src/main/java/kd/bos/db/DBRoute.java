// Stand-in of the host platform: the database an entity lives in, by route key.
package kd.bos.db;

public class DBRoute {
	private final String routeKey;

	public DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}

	public String getRouteKey() {
		return routeKey;
	}
}
