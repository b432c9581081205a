/*
 * Marks the linked component lists as changed when stock change bills are submitted. Inside the
 * operation transaction, each entry's stockid is loaded as an om_componentlist record, which is
 * then saved with ischanged set to true. The field preparation loads the header fields, the entry
 * link fields and every entry field that StockChangeUtils reports for om_xxcomponentlist. A
 * StockChangeSubmitValidator is registered to check the bill first.
 */
package kd.mmc.om.opplugin.stockchange;

import java.util.List;
import java.util.Set;

import kd.bd.mpdm.common.stockchange.utils.StockChangeUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.om.opplugin.stockchange.validator.StockChangeSubmitValidator;

/**
* @description 变更表单提交插件，将关联的组件清单标记为已变更
*/
public class StockChangeSubmitOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		
		List<String> fields=e.getFieldKeys();
		fields.add("mftdeptorgid");
		fields.add("stockentry.seq");
		e.getFieldKeys().add("orderid");
		e.getFieldKeys().add("creator");
		e.getFieldKeys().add("createtime");
		e.getFieldKeys().add("orderentryid");
		e.getFieldKeys().add("transactiontypeid");
		e.getFieldKeys().add("transactiontypeid.isstockchange");
		e.getFieldKeys().add("transactiontypeid.isconsiderloss");
		e.getFieldKeys().add("transactiontypeid.isauditstock");

		fields.add("stockentry");
		fields.add("stockentry.stockid");
		fields.add("stockentry.productno");
		fields.add("stockentry.materielmasterid");
		fields.add("stockentry.entryidf");
		fields.add("stockentry.stockentryid");
		fields.add("stockentry.stockentryseq");
		fields.add("stockentry.seq");
		fields.add("stockentry.stockno");
		fields.add("stockentry.entryorderentryid");		
		
		// Each field that StockChangeUtils reports is added with the prefix "stockentry.", so it
		// is loaded as an entry column.
		Set<String> changeFields=StockChangeUtils.getAllStockEentryFields("om_xxcomponentlist");
		for(String field:changeFields) {
			fields.add("stockentry."+field);
		}
		
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] stockChangeBills=e.getDataEntities();
		for(int i=0;i<stockChangeBills.length;i++) {
			DynamicObject stockChangeBill=stockChangeBills[i];
			DynamicObjectCollection entryCol = stockChangeBill.getDynamicObjectCollection("stockentry");
			for(int j=0;j<entryCol.size();j++) {
				DynamicObject stockChangeEntry = entryCol.get(j);
				// An entry with no component list gives 0.
				Long stockid=stockChangeEntry.getLong("stockid");
				if (stockid != 0L) {
					// If several entries share one component list, that list is loaded and saved
					// once for each entry.
					changeBillForChange(stockid);
				}
			}
		}	
		
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
	    e.addValidator(new StockChangeSubmitValidator());
	
	 }
	
	private void changeBillForChange(Long stockid) {
		
		// Called from beginOperationTransaction, so this update takes part in the submit's
		// transaction.
		DynamicObject stockBill=BusinessDataServiceHelper.loadSingle(stockid, "om_componentlist");
		stockBill.set("ischanged", Boolean.TRUE);
		SaveServiceHelper.update(stockBill);
	}

}
