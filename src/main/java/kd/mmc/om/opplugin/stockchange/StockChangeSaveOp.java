/*
 * Fills stock change bills from their component lists once the save transaction has finished. Each
 * entry flagged islead is matched to the om_componentlist record whose billno equals the entry's
 * stockno. Change type "A" entries copy header data and keep their own quantity type. Type "B"
 * entries also find the component-list line with the same sequence and copy its issued, rejected,
 * feeding, scrap and out quantities. autoFillStockChange then recomputes the derived quantities,
 * and SaveServiceHelper.update writes the whole bill back once for each entry that is processed.
 */
package kd.mmc.om.opplugin.stockchange;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.om.common.utils.MftGenStocksUtils;
import kd.mmc.om.opplugin.stockchange.validator.StockChangeAuditValidator;

/**
* @description 变更表保存插件，从组件清单回填数量信息
*/
public class StockChangeSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Adds billstatus and the entry collection with its stockid to the fields loaded onto the
		// data entities that later events of this operation receive.
		List<String> fields=e.getFieldKeys();
		fields.add("billstatus");
		fields.add("stockentry");
		fields.add("stockentry.stockid");

	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
	    e.addValidator(new StockChangeAuditValidator());
	
	 }
	

	
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		// Entries without islead are skipped. Each lead entry that is filled saves the whole bill
		// again, so a bill with two lead entries is written twice.
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] stockChangeBills=e.getDataEntities();
		for(int i=0;i<stockChangeBills.length;i++) {
			DynamicObject stockChangeBill=stockChangeBills[i];
			DynamicObjectCollection entryCol = stockChangeBill.getDynamicObjectCollection("stockentry");
			for(int j=0;j<entryCol.size();j++) {
				DynamicObject stockChangeEntry = entryCol.get(j);
				if(stockChangeEntry.getBoolean("islead")) {
					changeManuBillAfterSubmit(stockChangeEntry,stockChangeBill);
				}
			}
		}
	}
	
	private void changeManuBillAfterSubmit(DynamicObject stockChangeEntry,DynamicObject stockChangeBill) {
		String changeType=stockChangeEntry.getString("entrychangetype");
		// Only change types "A" and "B" are filled; any other value leaves the entry unchanged and
		// the bill unsaved.
		if(StringUtils.equals("A", changeType)) {
			changeBillForNew(stockChangeEntry,stockChangeBill);
		}else if(StringUtils.equals("B", changeType)) {
			changeBillForChange(stockChangeEntry,stockChangeBill);
		}
	}
	
	private void changeBillForChange(DynamicObject stockChangeEntry,DynamicObject stockChangeBill) {
		String stockNo=stockChangeEntry.getString("stockno");
		String stockSeq=stockChangeEntry.getString("stockentryseq");
		
		QFilter filter=new QFilter("billno", "=", stockNo);
		// Combines the shared stock filter with the bill-number match. The array is sized to the
		// list, so toArray fills that array in place.
		List<QFilter> filters=MftGenStocksUtils.getStockFilter();
		filters.add(filter);
		
		QFilter[] filterArray=new QFilter[filters.size()];
		
		DynamicObject stockDymOld=BusinessDataServiceHelper.loadSingle("om_componentlist", 
				"org,transactiontypeid,transactiontypeid.isconsiderloss,transactiontypeid.isprocedure,"
				+ "transactiontypeid.deduction,productid,"
				+ "orderentryid,baseunitid,baseqty,orderno,stockentry,stockentry.qtytype,stockentry.seq,"
				+ "stockentry.actissueqty,stockentry.rejectedqty,stockentry.feedingqty,"
				+ "stockentry.scrapqty,stockentry.outqty",filters.toArray(filterArray));
		// If no component list matches, the entry keeps its values and the bill is not saved
		// again.
		if(stockDymOld==null) {
			return;
		}
		String stockId=stockDymOld.getPkValue().toString();
		
		// Sequences are compared as strings, so stockentryseq "3" picks the component line whose
		// seq reads "3". If no line matches, processing stops before anything is copied.
		DynamicObject stockEntry=getEntryIdBySeq(stockDymOld,stockSeq);
		if(stockEntry==null) {
			return;
		}
		String stockEntryid=stockEntry.getPkValue().toString();
		
		stockChangeBill.set("org", stockDymOld.get("org"));
		stockChangeBill.set("transactiontypeid", stockDymOld.get("transactiontypeid"));
		stockChangeEntry.set("productno", stockDymOld.get("productid"));
		stockChangeEntry.set("productbaseunit", stockDymOld.get("baseunitid"));
		stockChangeEntry.set("productbaseqty", stockDymOld.get("baseqty"));
		stockChangeEntry.set("componentno", stockDymOld.get("orderno"));
		stockChangeEntry.set("actissueqty", stockEntry.get("actissueqty"));
		stockChangeEntry.set("rejectedqty", stockEntry.get("rejectedqty"));
		stockChangeEntry.set("feedingqty", stockEntry.get("feedingqty"));
		stockChangeEntry.set("scrapqty", stockEntry.get("scrapqty"));	
		stockChangeEntry.set("outqty", stockEntry.get("outqty"));
		// materialid and its masterid must both be set; if either is null, a NullPointerException
		// is thrown here.
		DynamicObject materialInfo=stockChangeEntry.getDynamicObject("materialid");
		DynamicObject masterid=materialInfo.getDynamicObject("masterid");
		stockChangeEntry.set("materialunitid", masterid.getDynamicObject("baseunit"));
		stockChangeEntry.set("materielmasterid", masterid);
		// Must run after materialunitid is set, because autoFillStockChange reads that unit's
		// precision. The quantity type comes from the component line, not from the entry.
		autoFillStockChange(stockChangeEntry,stockEntry.getString("qtytype"),stockDymOld);
		stockChangeEntry.set("stockid", stockId);
		stockChangeEntry.set("stockentryid", stockEntryid);
		
		SaveServiceHelper.update(stockChangeBill);

	}

	/**
	 * Computes in dependency order: standqty, then demandqty from standqty, then the upper and
	 * lower limits from demandqty. The MftGenStocksUtils helpers that follow receive the entry
	 * with every value set so far.
	 */
	private void autoFillStockChange(DynamicObject stockChangeEntry,String qtyType,DynamicObject stockDymOld) {
		stockChangeEntry.set("qtytype", qtyType);
		
		DynamicObject baseUnit = stockChangeEntry.getDynamicObject("materialunitid");
		// Precision falls back to 2 when the unit or its precision is missing.
		int precision = 2;
		if(baseUnit != null){
			precision = baseUnit.get("precision")==null ? 2 : baseUnit.getInt("precision");
		}
		// useratio is held as a percentage: 80 becomes 0.8000 (four places, half-up).
		BigDecimal useratio = stockChangeEntry.getBigDecimal("useratio").divide(BigDecimal.valueOf(100l),4,BigDecimal.ROUND_HALF_UP);
		BigDecimal orderQty = stockChangeEntry.getBigDecimal("productbaseqty");
		BigDecimal qtynumerator = stockChangeEntry.getBigDecimal("qtynumerator");
		BigDecimal qtydenominator = stockChangeEntry.getBigDecimal("qtydenominator");
		
		String wastagerateformula=stockChangeEntry.getString("wastagerateformula");
		// Any formula other than "A" or "B", including blank, is replaced by "B" and stored on the
		// entry, so calculateDemadQty only ever receives one of those two.
		if((!"A".equals(wastagerateformula))&&(!"B".equals(wastagerateformula))) {
			wastagerateformula="B";
			stockChangeEntry.set("wastagerateformula", wastagerateformula);
		}
		stockChangeEntry.set("standqty",MftGenStocksUtils.calculateStandQty(precision,qtyType,useratio,orderQty,qtynumerator,qtydenominator));
		
		BigDecimal standqty = stockChangeEntry.getBigDecimal("standqty");
		BigDecimal scraprate = stockChangeEntry.getBigDecimal("scraprate");
		BigDecimal fixscrap = stockChangeEntry.getBigDecimal("fixscrap");
		
		// Whether loss is applied depends on the component list's
		// transactiontypeid.isconsiderloss, which both callers load.
		stockChangeEntry.set("demandqty", MftGenStocksUtils.calculateDemadQty(precision,stockDymOld.getBoolean("transactiontypeid.isconsiderloss"),standqty,scraprate, fixscrap,wastagerateformula));
		
		
		// Upper limit is demandqty × (1 + issinhighlimit/100); for example, 200 with 5 gives 210.
		// The lower limit is demandqty × (1 − issinlowlimit/100); 200 with 10 gives 180. Neither
		// result is rounded to the unit precision.
		stockChangeEntry.set("extraratioqty", stockChangeEntry.getBigDecimal("demandqty").multiply(BigDecimal.ONE.add(stockChangeEntry.getBigDecimal("issinhighlimit").divide(BigDecimal.valueOf(100l),4,BigDecimal.ROUND_HALF_UP))));
		stockChangeEntry.set("lackraitioqty", stockChangeEntry.getBigDecimal("demandqty").multiply(BigDecimal.ONE.subtract(stockChangeEntry.getBigDecimal("issinlowlimit").divide(BigDecimal.valueOf(100l),4,BigDecimal.ROUND_HALF_UP))));
		
		stockChangeEntry.set("actissueqty", MftGenStocksUtils.aculActissueQty(stockChangeEntry));
		stockChangeEntry.set("cansendqty", MftGenStocksUtils.aculCanSendQty(stockChangeEntry));
		stockChangeEntry.set("unissueqty", MftGenStocksUtils.aculUnSendQty(stockChangeEntry));
		// The component list's orderentryid must be set, or getPkValue throws a
		// NullPointerException.
		stockChangeEntry.set("useqty", MftGenStocksUtils.aculOMUseQty(stockChangeEntry,stockDymOld.getDynamicObject("orderentryid").getPkValue(),stockDymOld.getDynamicObject("transactiontypeid")));
		
		stockChangeEntry.set("wipqty", MftGenStocksUtils.aculWIPQty(stockChangeEntry));	
	}
	
	/**
	 * Handles a newly added component line: copies header data and orderentryid. stockentryid is
	 * left unset because there is no existing component line to point to.
	 */
	private void changeBillForNew(DynamicObject stockChangeEntry,DynamicObject stockChangeBill) {
		String stockNo=stockChangeEntry.getString("stockno");
			
		QFilter filter=new QFilter("billno", "=", stockNo);
		List<QFilter> filters=MftGenStocksUtils.getStockFilter();
		filters.add(filter);
		
		QFilter[] filterArray=new QFilter[filters.size()];
		
		DynamicObject stockDymOld=BusinessDataServiceHelper.loadSingle("om_componentlist", 
				"org,transactiontypeid,transactiontypeid.isconsiderloss,productid,"
				+ "orderentryid,baseunitid,baseqty,orderno,stockentry,stockentry.seq,"
				+ "stockentry.actissueqty,stockentry.rejectedqty,stockentry.feedingqty,"
				+ "stockentry.scrapqty,stockentry.outqty",filters.toArray(filterArray));
		if(stockDymOld==null) {
			return;
		}
		String stockId=stockDymOld.getPkValue().toString();
		stockChangeBill.set("org", stockDymOld.get("org"));
		stockChangeBill.set("transactiontypeid", stockDymOld.get("transactiontypeid"));
		stockChangeEntry.set("productno", stockDymOld.get("productid"));
		stockChangeEntry.set("productbaseunit", stockDymOld.get("baseunitid"));
		stockChangeEntry.set("productbaseqty", stockDymOld.get("baseqty"));
		stockChangeEntry.set("componentno", stockDymOld.get("orderno"));
		stockChangeEntry.set("entryorderentryid", stockDymOld.get("orderentryid"));
		DynamicObject materialInfo=stockChangeEntry.getDynamicObject("materialid");
		DynamicObject masterid=materialInfo.getDynamicObject("masterid");
		stockChangeEntry.set("materialunitid", masterid.getDynamicObject("baseunit"));
		stockChangeEntry.set("materielmasterid", masterid);
		
		String qtyType=stockChangeEntry.getString("qtytype");
		// Any quantity type other than "A", "B" or "C", including blank, defaults to "A".
		if(!"A".equals(qtyType) && !"B".equals(qtyType) && !"C".equals(qtyType)) {
			qtyType="A";
		}
		
		stockChangeEntry.set("qtytype", qtyType);
		
		autoFillStockChange(stockChangeEntry,qtyType,stockDymOld);
		
		stockChangeEntry.set("stockid", stockId);
		
		SaveServiceHelper.update(stockChangeBill);
	}
	
	
	/**
	 * Returns the first line whose seq matches. Returns null when the collection is null or no
	 * line matches.
	 */
	private DynamicObject getEntryIdBySeq(DynamicObject stockDymOld,String stockSeq) {
		DynamicObjectCollection entryCol=stockDymOld.getDynamicObjectCollection("stockentry");
		if(entryCol==null) {
			return null;
		}
		for(DynamicObject stockBillEntry:entryCol) {
			if(StringUtils.equals(stockBillEntry.getString("seq"), stockSeq)) {
				return stockBillEntry;
			}
		}
		return null;
	}
}
