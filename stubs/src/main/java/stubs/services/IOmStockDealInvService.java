// Stand-in of the remote service mmc/om/IOmStockDealInvService: gives the rows of pushed stock-out
// bills the default out and in inventory types of the bill's inventory scheme where they have none.
package stubs.services;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class IOmStockDealInvService {

	public void dealInvShecheme(ExtendedDataEntity[] bills, Object unused) {
		for (ExtendedDataEntity entity : bills) {
			DynamicObject bill = entity.getDataEntity();
			DynamicObject scheme = bill.getDynamicObject("invscheme");
			if (scheme == null) {
				continue;
			}
			for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
				InvBillBotpService.fill(row, "outinvtype", scheme, "outinvtypeentry");
				InvBillBotpService.fill(row, "invtype", scheme, "invtypeentry");
			}
		}
	}
}
