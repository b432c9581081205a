// Stand-in of the remote service bd/mpdm/IMPDMMftGenStocksUtils: regenerates the component lists
// of an order: each row's list takes the row's quantities and goes through the given operation.
package stubs.services;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class IMPDMMftGenStocksUtils {
	public void genStocksNew(DynamicObject order, String opKey, String stockEntity) {
		List<DynamicObject> stocks = new ArrayList<>();
		for (DynamicObject row : order.getDynamicObjectCollection("treeentryentity")) {
			for (DynamicObject stock : BusinessDataServiceHelper.load(stockEntity, "id",
					new QFilter[] { new QFilter("orderentryid", "=", row.getPkValue()) })) {
				stock.set("qty", row.get("qty"));
				stock.set("baseqty", row.get("baseqty"));
				stocks.add(stock);
			}
		}
		if (!stocks.isEmpty()) {
			OperationServiceHelper.executeOperate(opKey, stockEntity, stocks.toArray(new DynamicObject[0]), null);
		}
	}
}
