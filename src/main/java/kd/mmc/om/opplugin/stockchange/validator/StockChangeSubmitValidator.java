/*
 * Checks each stock change bill on submit. For every entry that has a stockid, it loads that
 * component list and flags the row when the list is not audited, when another unaudited change
 * points at the same component entry, or when the new demand is below the quantity already taken.
 * An unaudited list gives an error. The pending-change error is raised only when the org's
 * om_xmftstock parameter ismftstockctrlbusexe is true. The quantity rule adds only a warning, so
 * it does not block submit.
 */
package kd.mmc.om.opplugin.stockchange.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class StockChangeSubmitValidator extends AbstractValidator {

	@Override
	public void validate() {
		// 1.检查变更单对应的委外组件清单是否已审核
		List<Integer> unauditList = new ArrayList<>();
		// 2.检查委外变更单下需求数量是否小于已领数量。
		List<Integer> qtyList = new ArrayList<>();
		// 3.检查是否存在关联未审核的委外变更单
		List<Integer> ischangedList = new ArrayList<>();
		// The lists are cleared for each bill, so each message names only that bill's 1-based
		// rows.
		for (int i = 0; i < this.dataEntities.length; i++) {
			unauditList.clear();
			qtyList.clear();
			ischangedList.clear();
			DynamicObject manuChangeBill = this.dataEntities[i].getDataEntity();
			DynamicObjectCollection entryCol = manuChangeBill.getDynamicObjectCollection("stockentry");
			for (int j = 0; j < entryCol.size(); j++) {
				DynamicObject stockChangeEntry = entryCol.get(j);
				String stockid = stockChangeEntry.getString("stockid");
				// An entry without a stockid skips every check.
				if(StringUtils.isEmpty(stockid)) {
					continue;
				}
				// A null stockentryid matches no component entry in checkqty, so the quantity rule
				// never flags that row.
				String stockEntryid = stockChangeEntry.get("stockentryid") == null ? null : stockChangeEntry.getString("stockentryid");
				BigDecimal newdemandqty = stockChangeEntry.getBigDecimal("demandqty");
				DynamicObject stock = BusinessDataServiceHelper.loadSingle(stockid,"om_componentlist",
						"id,billno,billstatus,ischanged,stockentry,stockentry.demandqty,stockentry.cansendqty,stockentry.actissueqty,stockentry.rejectedqty,stockentry.feedingqty,orderno,orderentryid,orderentryid.entryseq,orderentryid.bizstatus,orderentryid.planstatus,orderentryid.taskstatus");
				if (!StringUtils.equals(stock.getString("billstatus"), "C")) {
					unauditList.add(j + 1);
				}
				//当前变更单子单据体是否存在关联中未审核的变更单
				DynamicObject[] listsWithBillId = BusinessDataServiceHelper.load("om_componentlist", "",
						new QFilter[] { new QFilter("id", "=", manuChangeBill.getPkValue()) });
				// The condition is the same as in the audit check: the row is flagged only when
				// the bill's key is "0" or no om_componentlist record has this bill's id.
				if (changeExistUnAuditChange(stockChangeEntry) && ("0".equals(manuChangeBill.getPkValue().toString()) || listsWithBillId == null || listsWithBillId.length == 0)) {
					ischangedList.add(j + 1);// 存在未审核的变更单
				}
				//判断需求数量是否小于已领数量
				if(checkqty(stock,stockEntryid,newdemandqty)) {
					qtyList.add(j + 1);
				}
			}
			
			if (!unauditList.isEmpty())
				addErrorMessage(this.dataEntities[i],
						String.format(
								ResManager.loadKDString("第%s行对应的组件清单未审核。", "StockChangeSubmitValidator_0", "mmc-om-opplugin",
										new Object[0]),
								unauditList.toString()));
			
			// The parameter is read once per bill from the bill's org, so the org must be filled
			// in.
			Map<String, Object> pmAppParameterMap = MPDMMftGenStocksUtils.getPmAppParameterMap((Long) manuChangeBill.getDynamicObject("org").getPkValue() ,"om_xmftstock");
            Boolean isMftStockCtrlBusExe = (Boolean) pmAppParameterMap.get("ismftstockctrlbusexe");
            // The pending-change rows are gathered in every case but become an error only when the
            // parameter is on.
            if (isMftStockCtrlBusExe && !ischangedList.isEmpty()) {
                addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("第%s行对应的组件清单分录存在未审核的变更单。", "StockChangeSubmitValidator_1", "mmc-om-opplugin", new Object[0]), ischangedList.toString()));
            }
			if (!qtyList.isEmpty())
				addWarningMessage(this.dataEntities[i],
						String.format(ResManager.loadKDString("第%s行需求数量小于已领数量。", "StockChangeSubmitValidator_2", "mmc-om-opplugin",
								new Object[0]), qtyList.toString()));
		}
	}

	/**
	 * Compares the new demand only against the component entry whose key string equals
	 * stockEntryid. It returns FALSE when no entry matches.
	 */
	private Boolean checkqty(DynamicObject stock, String stockEntryid, BigDecimal newdemandqty) {
		DynamicObjectCollection entryCol = stock.getDynamicObjectCollection("stockentry");
		for (int i = 0; i < entryCol.size(); i++) {
			DynamicObject stockBillEntry = entryCol.get(i);
			if(StringUtils.equals(stockBillEntry.getPkValue().toString(), stockEntryid)) {
				BigDecimal actissueqty = stockBillEntry.getBigDecimal("actissueqty");
				BigDecimal rejectedqty = stockBillEntry.getBigDecimal("rejectedqty");
				BigDecimal feedingqty = stockBillEntry.getBigDecimal("feedingqty");
				// The quantity already taken is issued minus rejected plus fed. For example, 10 -
				// 2 + 1 = 9, so a new demand of 8 returns TRUE and the row gets a warning.
				BigDecimal canqty = actissueqty.subtract(rejectedqty).add(feedingqty);
				if(newdemandqty.compareTo(canqty)<0) {
					return Boolean.TRUE;
				}
			}
		}
		return Boolean.FALSE;
	}

	/**
	 * This is the same lookup as in the audit check: another entry in om_xxcomponentlist whose
	 * bill is not C and whose key is not this entry's key. A blank stockentryid returns false.
	 */
	private boolean changeExistUnAuditChange(DynamicObject stockChangeEntry) {
		Object stockEntryId = stockChangeEntry.get("stockentryid");// 对应的组件行编码
		if (StringUtils.isBlank(stockEntryId)) {
			// 未关联组件行时无需校验
			return false;
		}
		QFilter filter = new QFilter("stockentry.stockentryid", "=", stockEntryId);
		filter.and(new QFilter("billstatus", "!=", "C"));
		filter.and(new QFilter("stockentry.id", "!=", stockChangeEntry.getPkValue()));
		return QueryServiceHelper.exists("om_xxcomponentlist", new QFilter[] { filter });
	}
}
