/*
 * Rebuilds the change logs of each production order change bill whose status is not "C" while the
 * save runs. A first pass fills in the missing source row seq or id on rows of change type "B" and
 * collects the source order row ids. Those ids drive one query of the source orders and, when
 * booking date and business date differ, the org-to-date maps. A second pass builds one log per
 * entry row with a booking date. The bills' existing logs in change status "A" are deleted before
 * the new list is saved.
 */
package kd.mmc.om.opplugin.xommftorder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.OrderBookDateService;
import kd.bd.mpdm.business.mftorder.OrderCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.om.common.utils.XOmMftOrderChangeLogUtils;
import kd.mmc.om.opplugin.xommftorder.validator.XOmMtfOrderSaveValidator;

/**
 * 生产工单变更单 保存单据附加业务操作
 */
public class XOmMtfOrderSaveOp extends AbstractOperationServicePlugIn {

	/**
	 * Registers the check that rejects type "B" rows lacking both source row seq and id, the case
	 * changeBillForChange cannot resolve.
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new XOmMtfOrderSaveValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		String operateKey = e.getOperationKey();
		// Only the "save" operation key does any work; every other key leaves the bills and logs
		// untouched.
		if(StringUtils.equals(operateKey,"save")) {
			List<Long> xMftOrderIds = new ArrayList<Long>(10);
			DynamicObject[] xMftOrderChangeBills = e.getDataEntities();
			List<DynamicObject> xMftOrderChangeLogList = new ArrayList<DynamicObject>(xMftOrderChangeBills.length);
			// One map is shared by every makeUpXMftorderChangeLog call across all bills and rows
			// in this save, so whatever it records carries over from bill to bill.
			Map<String, Integer> addSeqMap = new HashMap<String, Integer>();	//处理新增行
			// Both maps stay null unless source row ids were found and booking date differs from
			// business date; they are then passed as null.
			Map<Long, Date> productOrgAndBookDateMap = null;
			Map<Long, Date> maxInvOrgAndBookDateMap = null;
			boolean bookDateEqualsBizDate = false;
			Set<Long> mftorderEntryIds = new HashSet<Long>(10);
			boolean hasUnExecutedData = false;
			for (int i = 0; i < xMftOrderChangeBills.length; i++) {
				DynamicObject xMftOrderChangeBill = xMftOrderChangeBills[i];
				if (!checkDataExecuted(xMftOrderChangeBill)) {
					hasUnExecutedData = true;
					// Must run before the ids are collected, because it may fill srcbillentryid
					// from the seq, so filled ids join the query below.
					updateXMftOrderChangeEntryIdAndSeq(xMftOrderChangeBill);

					// 先把生产工单行id查出来
					if (null != xMftOrderChangeBill) {
						DynamicObjectCollection entryCol = xMftOrderChangeBill
								.getDynamicObjectCollection("treeentryentity");
						for (DynamicObject entry : entryCol) {
							if (null != entry) {
								long mftorderEntryId = entry.getLong("srcbillentryid");
								mftorderEntryIds.add(mftorderEntryId);
							}
						}
					}
				}
			}
			// The booking date setting is read only when at least one bill is not executed;
			// otherwise the flag stays false.
			if (hasUnExecutedData) {
				bookDateEqualsBizDate = OrderBookDateService.bookDateEqualsBizDate();
			}
			DynamicObject[] manuBills = null;
			// With no collected ids, manuBills stays null and is passed as null to
			// isXbillFillBeginBookDate.
			if (!mftorderEntryIds.isEmpty()) {
				manuBills = OrderCommonService.queryManuBills(mftorderEntryIds, "om_mftorder");// 查询单据头
				if (!bookDateEqualsBizDate) {
					Map<String, Map<Long, Date>> bookdates = OrderBookDateService.makeupOrgDates(mftorderEntryIds, manuBills);
					productOrgAndBookDateMap = bookdates.get("productOrgAndBookDateMap");
					maxInvOrgAndBookDateMap = bookdates.get("maxInvOrgAndBookDateMap");
				}
			}
			// Second pass over the same bills; executed bills are skipped again, so neither their
			// logs nor their entries change.
			for (int i=0; i < xMftOrderChangeBills.length; i++) {
				DynamicObject xMftOrderChangeBill = xMftOrderChangeBills[i];
				Long xMftOrderId = (Long) xMftOrderChangeBill.getPkValue();
				if(!checkDataExecuted(xMftOrderChangeBill)) {
					xMftOrderIds.add(xMftOrderId);
					DynamicObjectCollection entryCol = xMftOrderChangeBill.getDynamicObjectCollection("treeentryentity");
					for (int j = 0; j < entryCol.size(); j++) {
						DynamicObject xMftOrderChangeEntry = entryCol.get(j);
						Date bookDate = null;
						//获取行匹配服务字段
						DynamicObject matchEntry = OrderCommonService.matchEntryInfo(xMftOrderChangeEntry, entryCol);
						// When isXbillFillBeginBookDate returns false on either branch, bookDate
						// stays null and the log is still built.
						if (bookDateEqualsBizDate) {
							// 账期与业务日期一致，直接取单据日期
							if (OrderBookDateService.isXbillFillBeginBookDate(matchEntry, manuBills)) {
								bookDate = xMftOrderChangeBill.getDate("billdate");
							}
						} else {// 账期与业务日期不一致
							if (OrderBookDateService.isXbillFillBeginBookDate(matchEntry, manuBills)) {
								Date xbillDate = xMftOrderChangeBill.getDate("billdate");
								bookDate = OrderBookDateService.queryBookDateWithCompare(xMftOrderChangeBill, matchEntry, productOrgAndBookDateMap,
										maxInvOrgAndBookDateMap, xbillDate, null, false, null, false);
							}
						}

						// Every entry row of a processed bill yields exactly one log, whatever its
						// change type.
						xMftOrderChangeLogList.add(XOmMftOrderChangeLogUtils.makeUpXMftorderChangeLog("A", xMftOrderChangeBill, xMftOrderChangeEntry,
								addSeqMap, bookDate));
					}
				}
			}
			//删除变更日志数据
			if(!xMftOrderIds.isEmpty()) {
				// Runs before the save so the bills' old "A" logs are removed before the new ones
				// are written.
				deleteXMftOrderChangeLogByXMftOrderIds(xMftOrderIds);
			}
			//创建变更日志
			saveXMftOrderChangeLog(xMftOrderChangeLogList);
		}
	}

	private boolean checkDataExecuted(DynamicObject xMftOrderChangeBill) {
		// 已执行的单据，不更新
		return xMftOrderChangeBill.getString("billstatus").equals("C");
	}

	private void updateXMftOrderChangeEntryIdAndSeq(DynamicObject xMftOrderChangeBill) {
		DynamicObjectCollection entryCols = xMftOrderChangeBill.getDynamicObjectCollection("treeentryentity");
		for (DynamicObject entryRow:entryCols) {
			String changeType = entryRow.getString("changetype");
			// Only rows of change type "B" get their source row identifiers completed; other rows
			// keep what they have.
			if(StringUtils.equals("B", changeType)){
				changeBillForChange(xMftOrderChangeBill,entryRow);
			}
		}
	}

	private void  changeBillForChange(DynamicObject xMftOrderChangeBill,DynamicObject xMftOrderEntry) {
		
		// 生产工单行号
		String srcbillentryseq = xMftOrderEntry.getString("srcbillentryseq");
		// 生产工单行Id
		String srcbillentryid = xMftOrderEntry.getString("srcbillentryid");
		
		// When exactly one of row seq and row id is given, the other is read from the source
		// order; when both or neither are set, or no order row matches, nothing changes.
		if(StringUtils.isBlank(srcbillentryseq) && StringUtils.isNotBlank(srcbillentryid)) {
			// 如果生产工单行号为空 ，则根据生产工单行id去获取工单行号
			// 查询编号下的单据
			String srcbillno = xMftOrderEntry.getString("srcbillno");
			QFilter filter = new QFilter("billno","=",srcbillno);
			// A non-numeric id makes Long.valueOf throw NumberFormatException, which aborts the
			// save.
			filter.and(new QFilter("treeentryentity.id","=",Long.valueOf(srcbillentryid)));
			// Only the row matching billno and the id is requested.
			DynamicObject srcbill = BusinessDataServiceHelper.loadSingle("om_mftorder", "treeentryentity.seq,treeentryentity.id", new QFilter[] {filter});
			if (srcbill == null) {
				return;
			}
			DynamicObjectCollection srcBillEntrys = (DynamicObjectCollection)srcbill.get("treeentryentity");
			for (DynamicObject entry:srcBillEntrys) {
				String entryid = entry.getString("id");
				// Ids are compared as strings, so the stored id text must match the loaded id text
				// exactly.
				if(StringUtils.equals(srcbillentryid, entryid)) {
					xMftOrderEntry.set("srcbillentryseq", entry.getString("seq"));
					break;
				}
			}
		}else if(StringUtils.isBlank(srcbillentryid) && StringUtils.isNotBlank(srcbillentryseq)) {
			// 如果生产工单行id为空，则根据生产工单行号去获取工单行id
			// 查询编号下的单据
			String srcbillno = xMftOrderEntry.getString("srcbillno");
			QFilter filter = new QFilter("billno","=",srcbillno);
			// Same lookup keyed by row seq; a non-numeric seq throws NumberFormatException here as
			// well.
			filter.and(new QFilter("treeentryentity.seq","=",Long.valueOf(srcbillentryseq)));
			DynamicObject srcbill = BusinessDataServiceHelper.loadSingle("om_mftorder", "treeentryentity.seq,treeentryentity.id", new QFilter[] {filter});
			if (srcbill == null) {
				return;
			}
			DynamicObjectCollection srcBillEntrys = (DynamicObjectCollection)srcbill.get("treeentryentity");
			for (DynamicObject entry:srcBillEntrys) {
				String entrySeq = entry.getString("seq");
				if(StringUtils.equals(srcbillentryseq, entrySeq)) {
					// Only the first row whose seq matches supplies the id; the loop stops there.
					xMftOrderEntry.set("srcbillentryid", entry.getString("id"));
					break;
				}
			}
		}
	}

	// 根据生产工单变更单id删除影响数据
	private void deleteXMftOrderChangeLogByXMftOrderIds(List<Long> xMftOrderIds) {
		QFilter mftOrderLogFilter = new QFilter("xbillid", "in", xMftOrderIds);
		// Logs of these bills in any other change status are kept.
		mftOrderLogFilter.and(new QFilter("changestatus", "=", "A"));
		DeleteServiceHelper.delete("om_xmftorderlog", mftOrderLogFilter.toArray());
	}

	// 保存变更数据
	private void saveXMftOrderChangeLog(List<DynamicObject> xMftOrderChangeLogList) {
		
		int size = xMftOrderChangeLogList.size();
		if (size > 0) {
			// The list is copied into an array because SaveServiceHelper.save takes an array; an
			// empty list skips the call.
			DynamicObject[] param = new DynamicObject[size];
			for(int i=0; i < param.length; i++) {
				param[i] = xMftOrderChangeLogList.get(i);
			}
			SaveServiceHelper.save(param);
		}
		
	}
}
