// Stand-in of the host platform: the database an entity lives in, by route key.
package kd.bos.db;

public class DBRoute {
	/**
	 * The key is ignored in this stub; the host's route keeps it.
	 */
	public DBRoute(String routeKey) {
	}
}
