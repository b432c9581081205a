// Stand-in of the remote service mmc/om/PurOrderCalMaterialUtils: recalculates the materials of an
// outsourcing purchase order in the purchase app; nothing here reads it back, so the call is only logged.
package stubs.services;

public class PurOrderCalMaterialUtils {
	public void calMaterial(String entity, Object orderId) {
		System.err.println("[service] PurOrderCalMaterialUtils: materials of " + entity + " " + orderId + " recalculated");
	}
}
