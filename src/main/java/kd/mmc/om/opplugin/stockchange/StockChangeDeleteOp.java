/*
 * On delete of change bills, clears the ischanged flag of each component list an entry points at,
 * updating it inside the operation transaction. Entries without a component list are skipped, and
 * a list referenced by several entries is loaded and updated once per entry.
 */
package kd.mmc.om.opplugin.stockchange;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class StockChangeDeleteOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fields = e.getFieldKeys();
		// Only the entry collection and its component list id are loaded, as nothing else is read.
		fields.add("stockentry");
		fields.add("stockentry.stockid");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] stockChangeBills = e.getDataEntities();
		for (int i = 0; i < stockChangeBills.length; ++i) {
			DynamicObject stockChangeBill = stockChangeBills[i];
			DynamicObjectCollection entryCol = stockChangeBill.getDynamicObjectCollection("stockentry");
			for (int j = 0; j < entryCol.size(); ++j) {
				DynamicObject stockChangeEntry = entryCol.get(j);
				Long stockid = stockChangeEntry.getLong("stockid");
				// An entry with no component list gives 0.
				if (stockid != 0L) {
					this.changeBillForChange(stockid);
				}
			}
		}

	}

	private void changeBillForChange(Long stockid) {
		// The whole om_componentlist is loaded so that only its ischanged flag is changed before
		// the update.
		DynamicObject stockBill = BusinessDataServiceHelper.loadSingle(stockid, "om_componentlist");
		stockBill.set("ischanged", Boolean.FALSE);
		SaveServiceHelper.update(stockBill);
	}
}
