/*
 * Checks each stock change bill at audit time, entry by entry, against the component list named by
 * the entry's stockno and the purchase order line that list points to. Each failed check adds the
 * entry's 1-based row number to a per-rule list. After the entries, each non-empty list adds one
 * error message to the bill, with the list's text, such as "[1, 3]", put into the %s. The private
 * helpers are called only from validate and do single-entry lookups.
 */
package kd.mmc.om.opplugin.stockchange.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class StockChangeAuditValidator extends AbstractValidator {

	@Override
	public void validate() {
		List<Integer> unExistList = new ArrayList<>();// 委外组件清单不存在
		List<Integer> unauditList = new ArrayList<>();// 委外组件清单未审核
		List<Integer> statusList = new ArrayList<>();// 行状态不满足
		List<Integer> ischangedList = new ArrayList<>();// 存在关联中的未审核的变更单
		List<Integer> isstockchangeList = new ArrayList<>();// 事务类型没有启用委外组件清单变更
		List<Integer> isExistSeqList = new ArrayList<>();// 组件编码及行号不存在
		List<Integer> closeList = new ArrayList<>();// 委外订单未审核或已关闭
		// The rule lists are shared by all bills, so they are cleared first; otherwise one bill's
		// messages would repeat rows found in earlier bills.
		for (int i = 0; i < this.dataEntities.length; i++) {
			unExistList.clear();
			unauditList.clear();
			statusList.clear();
			ischangedList.clear();
			isstockchangeList.clear();
			isExistSeqList.clear();
			closeList.clear();
			DynamicObject manuChangeBill = this.dataEntities[i].getDataEntity();
			DynamicObjectCollection entryCol = manuChangeBill.getDynamicObjectCollection("stockentry");
			for (int j = 0; j < entryCol.size(); j++) {
				DynamicObject stockChangeEntry = entryCol.get(j);
				String stockNo = stockChangeEntry.getString("stockno");
				QFilter filter = new QFilter("billno", "=", stockNo);
				// This first load uses an empty field list and only tells whether a list with this
				// billno exists and what its key is. A missing list becomes "0", which records
				// only the not-exist rule, so no other check runs for that row.
				DynamicObject stockDymOld = BusinessDataServiceHelper.loadSingle("om_componentlist", "",
						new QFilter[] { filter });// 组件清单
				String stockid;
				if (stockDymOld == null) {
					stockid = "0";
				} else {
					stockid = stockDymOld.getPkValue().toString();
				}
				if ("0".equals(stockid)) {
					unExistList.add(j + 1);
				} else {
					// The list is loaded again by key with the fields the later checks read, such
					// as the transaction type flag, the entries and the order line.
					DynamicObject stock = BusinessDataServiceHelper.loadSingle(Long.valueOf(stockid),
							"om_componentlist",
							"id,billno,transactiontypeid.isstockchange,billstatus,ischanged,stockentry,stockentry.seq,stockentry.materialid,stockentry.demandqty,stockentry.cansendqty,stockentry.actissueqty,stockentry.rejectedqty,stockentry.entrychangetype,stockentry.feedingqty,orderno,orderentryid,orderentryid.entryseq,orderentryid.bizstatus,orderentryid.planstatus,orderentryid.taskstatus");
					// 3.变更方式为修改，组件清单编号存在但是组件编码以及行号不存在其中之一
					if ("B".equals(stockChangeEntry.getString("entrychangetype"))
							&& !isExistSeq(stock, stockChangeEntry)) {
						// Only rows with change type B get this check. A row is flagged when no
						// component list entry matches it, as decided by isExistSeq.
						isExistSeqList.add(j + 1);
					}
					// 1校验组件清单是否已经审核
					if (!StringUtils.equals(stock.getString("billstatus"), "C")) {
						// Only billstatus C counts as audited; any other value flags the row.
						unauditList.add(j + 1);
					}
					// 2校验组件清单的事务类型是否启用了委外组件变更
					if (!stock.getBoolean("transactiontypeid.isstockchange")) {
						isstockchangeList.add(j + 1);
					}
					// 5当前变更单子单据体是否存在关联中未审核的变更单
					DynamicObject[] listsWithBillId = BusinessDataServiceHelper.load("om_componentlist", "",
							new QFilter[] { new QFilter("id", "=", manuChangeBill.getPkValue()) });
					// A row is flagged only when another unaudited change entry points at the same
					// component entry and this bill's key is "0" or no om_componentlist record has
					// this bill's id.
					if (changeExistUnAuditChange(stockChangeEntry) && ("0".equals(manuChangeBill.getPkValue().toString()) || listsWithBillId == null || listsWithBillId.length == 0)) {
						ischangedList.add(j + 1);// 存在未审核的变更单
					}
					// 检查行状态
					DynamicObject orderEntry = stock.getDynamicObject("orderentryid");
					// The order checks run only when the component list points to an order line;
					// otherwise closure and row status are not checked for this row.
					if (orderEntry != null) {// 行关闭
						QFilter closestatus = new QFilter("billentry.id", "=", orderEntry.getPkValue());
						// The filter on billentry.id finds the pm_om_purorderbill order that owns
						// the referenced line.
						DynamicObject manuorder = BusinessDataServiceHelper.loadSingle(
								"pm_om_purorderbill",
								"id,name,billno,billstatus,closestatus,billentry,billentry.rowclosestatus,billentry.rowterminatestatus",
								new QFilter[] { closestatus });
						// The row is flagged when the whole order has closestatus B or its
						// billstatus is anything but C.
						if ("B".equals(manuorder.getString("closestatus"))
								|| !"C".equals(manuorder.getString("billstatus"))) {
							closeList.add(j + 1);
						}

						// 判断委外订单行行终止和行关闭状态
						orderEntry = getManuEntryByEntryID(manuorder, orderEntry.getPkValue().toString());
						if (orderEntry != null) {
							String rowclosestatus = orderEntry.getString("rowclosestatus");
							String rowterminatestatus = orderEntry.getString("rowterminatestatus");
							// Both statuses must be A. For example, rowclosestatus A with
							// rowterminatestatus B still flags the row.
							if (!StringUtils.equals(rowterminatestatus, "A")
									|| !StringUtils.equals(rowclosestatus, "A")) {
								statusList.add(j + 1);
							}
						}
					}

				}
			}
			// Messages are added in this fixed order, not in the order of the checks. Rows 2 and 5
			// print as "第[2, 5]行…".
			if (!unauditList.isEmpty())
				addErrorMessage(this.dataEntities[i],
						String.format(
								ResManager.loadKDString("第%s行委外组件清单未审核。", "StockChangeAuditValidator_0", "mmc-om-opplugin",
										new Object[0]),
								unauditList.toString()));// 第%s行委外组件清单未审核。
			if (!closeList.isEmpty())
				addErrorMessage(this.dataEntities[i],
						String.format(
								ResManager.loadKDString("第%s行委外订单未审核或已关闭。", "StockChangeAuditValidator_1",
										"mmc-om-opplugin", new Object[0]),
								closeList.toString()));// 第%s行委外订单未审核或已关闭。
			if (!ischangedList.isEmpty())
				addErrorMessage(this.dataEntities[i],
						String.format(
								ResManager.loadKDString("第%s行委外组件清单分录存在未审核的委外变更单。",
										"StockChangeAuditValidator_2", "mmc-om-opplugin", new Object[0]),
								ischangedList.toString()));// 第%s行委外组件清单分录存在未审核的委外变更单。
			if (!statusList.isEmpty())
				addErrorMessage(this.dataEntities[i],
						String.format(ResManager.loadKDString(
								"第%s条分录对应的委外订单行，行状态必须满足条件：行关闭状态为“正常”；行终止状态为“正常”。", "StockChangeAuditValidator_3",
								"mmc-om-opplugin", new Object[0]), statusList.toString()));// 第%s条分录对应的委外订单行，行状态必须满足条件：行关闭状态为“正常”；行终止状态为“正常”。
			if (!unExistList.isEmpty())
				addErrorMessage(this.dataEntities[i],
						String.format(
								ResManager.loadKDString("第%s行委外组件清单不存在。", "StockChangeAuditValidator_4",
										"mmc-om-opplugin", new Object[0]),
								unExistList.toString()));// 第%s行委外组件清单不存在。
			if (!isstockchangeList.isEmpty())
				addErrorMessage(this.dataEntities[i],
						String.format(
								ResManager.loadKDString("第%s行委外事务类型未启用委外组件清单变更。", "StockChangeAuditValidator_5",
										"mmc-om-opplugin", new Object[0]),
								isstockchangeList.toString()));// 第%s行委外事务类型未启用委外组件清单变更。
			if (!isExistSeqList.isEmpty())
				addErrorMessage(this.dataEntities[i], String.format(
						ResManager.loadKDString("第%s行变更方式为修改，委外组件清单编号不存在对应的组件编码和行号。", "StockChangeAuditValidator_6",
								"mmc-om-opplugin", new Object[0]),
						isExistSeqList.toString()));// 第%s行变更方式为修改，委外组件清单编号不存在对应的组件编码和行号。

		}
	}

	/**
	 * Scans the order's lines and compares keys as strings. If no line matches it returns null,
	 * and the row status check is skipped.
	 */
	private DynamicObject getManuEntryByEntryID(DynamicObject manuorder, String entryid) {
		DynamicObjectCollection orderentrys = manuorder.getDynamicObjectCollection("billentry");
		for (DynamicObject orderentry : orderentrys) {
			if (StringUtils.equals(orderentry.getPkValue().toString(), entryid)) {
				return orderentry;
			}
		}
		return null;
	}

	/**
	 * The condition reads as (seq and material both match) or stockentryid matches. An entry with
	 * the same id therefore passes even when its seq and material differ.
	 */
	private boolean isExistSeq(DynamicObject stock, DynamicObject stockChangeEntry) {
		String stockEntrySeq = stockChangeEntry.getString("stockentryseq");// 组件行号
		DynamicObject material = stockChangeEntry.getDynamicObject("materialid");// 物料
		String stockEntryId = stockChangeEntry.getString("stockentryid");
		DynamicObjectCollection stockEntryCol = stock.getDynamicObjectCollection("stockentry");
		for (DynamicObject stockEntry : stockEntryCol) {
			if (stockEntrySeq.equals(stockEntry.getString("seq"))
					&& material.getPkValue().equals(stockEntry.getDynamicObject("materialid").getPkValue())
					|| stockEntry.getPkValue().toString().equals(stockEntryId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Looks in om_xxcomponentlist for an entry that points at the same component entry, whose bill
	 * is not C, and whose key is not this entry's key, so an entry never matches itself. A blank
	 * stockentryid returns false.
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
