/*
 * Applies audited change bills to their component lists (om_componentlist) and then back-links and
 * recalculates. Inside the transaction, entries of change type A append a new component list entry
 * and entries of type B overwrite fields of an existing one; both clear the list's ischanged flag.
 * After the transaction each bill is reloaded, missing link rows to the component list entry are
 * added, and the bill is saved. The order entry ids collected there are then turned into purchase
 * order ids for material recalculation. The after-transaction step relies on the stockentryseq
 * that changeBillForNew stored.
 */
package kd.mmc.om.opplugin.stockchange;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.mpdm.common.stockchange.utils.ChangeConfigUtils;
import kd.bd.mpdm.common.stockchange.utils.StockChangeUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.om.opplugin.stockchange.validator.StockChangeAuditValidator;

public class StockChangeAuditOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fields = e.getFieldKeys();
		fields.add("stockentry");
		fields.add("id");
		fields.add("reason");
		fields.add("createtime");
		fields.add("creator");
		fields.add("stockentry.entryidf");
		fields.add("stockentry.entryorderentryid");
		fields.add("stockentry.stockentry_lk");
		fields.add("stockentry.stockentry_lk_stableid");
		fields.add("stockentry.stockentry_lk_sbillid");
		fields.add("stockentry.stockentry_lk_sid");
		fields.add("stockentry.stockno");
		fields.add("stockentry.stockid");
		fields.add("stockentry.productno");
		fields.add("stockentry.materielmasterid");
		fields.add("stockentry.stockentryid");
		fields.add("stockentry.stockentryseq");
		fields.add("stockentry.seq");
		fields.add("stockentry.sourcetype");
		fields.add("stockentry.entryorderentryid");
		fields.add("stockentry.considerminbatch");
		// Every entry field the change configuration reports for om_xxcomponentlist is loaded as
		// well, so the copy steps in changeBillForNew and updateStockEntry find them populated.
		Set<String> changeFields = StockChangeUtils.getAllStockEentryFields("om_xxcomponentlist");
		for (String field : changeFields) {
			fields.add("stockentry." + field);
		}
		fields.add("setuplocation");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new StockChangeAuditValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] stockChangeBills = e.getDataEntities();
		for (int i = 0; i < stockChangeBills.length; ++i) {
			DynamicObject stockChangeBill = stockChangeBills[i];
			DynamicObjectCollection entryCol = stockChangeBill.getDynamicObjectCollection("stockentry");
			for (int j = 0; j < entryCol.size(); ++j) {
				DynamicObject stockChangeEntry = entryCol.get(j);
				// Entries are handled one at a time; each loads, changes and saves its own
				// component list, so a list touched by several entries is saved several times.
				this.changeManuBillAfterAudit(stockChangeEntry, stockChangeBill);
			}
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		// Supplies the source table id written into each new link row, pointing the link at an
		// om_componentlist entry.
		TableDefine srcTableDefine = EntityMetadataCache.loadTableDefine("om_componentlist", "om_componentlist");
		DynamicObject[] stockChangeBills = e.getDataEntities();
		Set<Long> orderEntryIds = new HashSet<>(stockChangeBills.length);
		for (int i = 0; i < stockChangeBills.length; ++i) {
			DynamicObject stockChangeBill = stockChangeBills[i];
			// The bill is reloaded from storage rather than used from the event, because
			// changeBillForNew saved stockentryseq only on the stored copy.
			DynamicObject stockChangeBillNew = BusinessDataServiceHelper.loadSingle(stockChangeBill.getPkValue(),
					"om_xxcomponentlist");
			DynamicObjectCollection entryCol = stockChangeBillNew.getDynamicObjectCollection("stockentry");
			for (int j = 0; j < entryCol.size(); ++j) {
				DynamicObject stockChangeEntry = entryCol.get(j);
				// Entries without this property contribute no order entry id to the recalculation.
				if (stockChangeEntry.containsProperty("entryorderentryid")) {
					orderEntryIds.add(stockChangeEntry.getLong("entryorderentryid.id"));
				}

				DynamicObjectCollection linkRows = stockChangeEntry.getDynamicObjectCollection("stockentry_lk");
				// Only entries with no link rows get one; entries already linked are left as they
				// are.
				if (linkRows.isEmpty()) {
					String stockId = stockChangeEntry.getString("stockid");
					if (StringUtils.isEmpty(stockId)) {
						// An entry without a component list gets no link row.
						continue;
					}

					DynamicObject stockBill = BusinessDataServiceHelper.loadSingle(
							Long.valueOf(stockId), "om_componentlist");
					// stockentryseq is 1-based, so a value of 3 picks index 2. For a type A entry
					// it equals the component list size right after the append, which is the
					// appended entry.
					int stockentryseq = Integer.parseInt(stockChangeEntry.getString("stockentryseq"));
					DynamicObject stockEntry = stockBill.getDynamicObjectCollection("stockentry")
							.get(stockentryseq - 1);
					// The component list entry's key is also recorded on the change entry before
					// the bill is saved.
					stockChangeEntry.set("stockentryid", stockEntry.getPkValue());
					DynamicObject linkRow = new DynamicObject(linkRows.getDynamicObjectType());
					linkRow.set("stockentry_lk_stableid", srcTableDefine.getTableId());
					linkRow.set("stockentry_lk_sbillid", stockId);
					linkRow.set("stockentry_lk_sid", stockEntry.getPkValue());
					linkRows.add(linkRow);
				}
			}

			// Each reloaded bill is saved on its own, carrying the variable aduitToSave in the
			// save option.
			OperateOption option = OperateOption.create();
			option.setVariableValue("aduitToSave", "aduitToSave");
			SaveServiceHelper.saveOperate("om_xxcomponentlist", new DynamicObject[] { stockChangeBillNew }, option);
		}

		// Runs once, after all bills are saved, over the order entry ids gathered from every bill.
		this.calMaterial(orderEntryIds);
	}

	private void calMaterial(Set<Long> orderEntryIds) {
		// Does nothing when no order entry id was collected or when the plugin is bound to an
		// entity other than om_xxcomponentlist.
		if (!orderEntryIds.isEmpty() && "om_xxcomponentlist".equals(this.billEntityType.getName())) {
			Set<Object> orderIds = new HashSet<>(orderEntryIds.size());
			String algoKey = "kd.mmc.om.opplugin.stockchange.StockChangeAuditOp.calMaterial";
			// Maps order entry ids to their purchase order ids; the set removes repeats, so
			// entries 11 and 12 of the same order 5 give a single call for order 5.
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "pm_om_purorderbill", "id",
					(new QFilter("billentry.id", "in", orderEntryIds)).toArray(), null)) {
				for (Row row : dataSet) {
					orderIds.add(row.get("id"));
				}
			}

			for (Object orderId : orderIds) {
				this.calMaterialByOrderId(orderId);
			}
		}

	}

	private void calMaterialByOrderId(Object orderId) {
		DispatchServiceHelper.invokeBizService("mmc", "om", "PurOrderCalMaterialUtils", "calMaterial",
				new Object[] { "pm_om_purorderbill", orderId });
	}

	private void changeManuBillAfterAudit(DynamicObject stockChangeEntry, DynamicObject stockChangeBill) {
		// Type A goes to changeBillForNew, type B to changeBillForChange; any other value leaves
		// the component list untouched.
		String changeType = stockChangeEntry.getString("entrychangetype");
		if (StringUtils.equals("A", changeType)) {
			this.changeBillForNew(stockChangeEntry, stockChangeBill);
		} else if (StringUtils.equals("B", changeType)) {
			this.changeBillForChange(stockChangeEntry, stockChangeBill);
		}

	}

	private void changeBillForChange(DynamicObject stockChangeEntry, DynamicObject stockChangeBill) {
		String stockId = stockChangeEntry.getString("stockid");
		// Without a component list id or a target entry id, nothing is loaded or saved.
		if (StringUtils.isEmpty(stockId)) {
			return;
		}
		String stockEntryid = stockChangeEntry.get("stockentryid") == null ? null
				: stockChangeEntry.getString("stockentryid");
		if (StringUtils.isEmpty(stockEntryid)) {
			return;
		}

		DynamicObject stockBill = BusinessDataServiceHelper.loadSingle(Long.valueOf(stockId),
				"om_componentlist");
		DynamicObjectCollection entryCol = stockBill.getDynamicObjectCollection("stockentry");
		// Entries are matched by comparing their key as a string with stockentryid; every match is
		// updated.
		for (int i = 0; i < entryCol.size(); ++i) {
			DynamicObject stockBillEntry = entryCol.get(i);
			if (StringUtils.equals(stockBillEntry.getPkValue().toString(), stockEntryid)) {
				this.updateStockEntry(stockBillEntry, stockChangeEntry, stockChangeBill);
			}
		}

		// The flag is cleared and the list updated even when no entry matched.
		stockBill.set("ischanged", Boolean.FALSE);
		SaveServiceHelper.update(stockBill);
	}

	private void updateStockEntry(DynamicObject stockBillEntry, DynamicObject stockChangeEntry,
			DynamicObject stockChangeBill) {
		String stockChangeName = stockChangeBill.getDataEntityType().getName();
		// The copied fields come from the change configuration of the bill's own entity for key
		// "b".
		String[] fields = ChangeConfigUtils.getEntryFields(stockChangeName, "b");
		for (int i = 0; i < fields.length; ++i) {
			Object stockfield = stockBillEntry.get(fields[i]);
			Object stockchangefield = stockChangeEntry.get(fields[i]);
			// Null or empty values on either side become "" for the comparison, so null against an
			// empty value counts as equal and nothing is written.
			if (ObjectUtils.isEmpty(stockfield)) {
				stockfield = "";
			}

			if (ObjectUtils.isEmpty(stockchangefield)) {
				stockchangefield = "";
			}

			// A field is overwritten only when both the string forms and the hash codes differ.
			// The value written is the change entry's raw value, not the normalised "".
			if (!stockfield.toString().equals(stockchangefield.toString())
					&& stockfield.hashCode() != stockchangefield.hashCode()) {
				stockBillEntry.set(fields[i], stockChangeEntry.get(fields[i]));
			}
		}

	}

	private void changeBillForNew(DynamicObject stockChangeEntry, DynamicObject stockChangeBill) {
		String stockId = stockChangeEntry.getString("stockid");
		if (StringUtils.isEmpty(stockId)) {
			return;
		}

		DynamicObject stock = BusinessDataServiceHelper.loadSingle(Long.valueOf(stockId),
				"om_componentlist");
		DynamicObjectCollection stockEntryCol = stock.getDynamicObjectCollection("stockentry");
		DynamicObject stockEntry = ORM.create().newDynamicObject("om_componentlist.stockentry");
		String stockChangeName = stockChangeBill.getDataEntityType().getName();
		// Every configured entry field of the change bill's entity is copied, whatever its value.
		Set<String> stockFields = StockChangeUtils.getAllStockEentryFields(stockChangeName);
		for (String stockField : stockFields) {
			stockEntry.set(stockField, stockChangeEntry.get(stockField));
		}

		// The new entry goes after the existing ones, e.g. a list with 4 entries gives it seq 5.
		int seq = stockEntryCol.size() + 1;
		IDataEntityType type = stockEntry.getDataEntityType();
		DBRoute rt = new DBRoute(type.getDBRouteKey());
		SequenceReader seqReader = new SequenceReader(rt);
		// The key is drawn from the sequence on the entity's database route before saving, so the
		// entry is identified before it is added.
		seqReader.autoSetPrimaryKey(new DynamicObject[] { stockEntry }, type);
		stockEntry.set("seq", seq);
		stockEntryCol.add(stockEntry);
		stock.set("ischanged", Boolean.FALSE);
		SaveServiceHelper.save(new DynamicObject[] { stock });
		// The change bill is reloaded, and the row at the change entry's seq gets the new list
		// size as stockentryseq, e.g. change seq 2 with a list now of 5 entries sets row index 1
		// to 5.
		DynamicObject stockChangeBillNew = BusinessDataServiceHelper.loadSingle(stockChangeBill.getPkValue(),
				"om_xxcomponentlist");
		int changeSeq = (Integer) stockChangeEntry.get("seq");
		// A seq below 1 skips the write-back, leaving stockentryseq unset for the
		// after-transaction link step.
		if (changeSeq >= 1) {
			DynamicObject stockChangeBillEntry = stockChangeBillNew
					.getDynamicObjectCollection("stockentry").get(changeSeq - 1);
			stockChangeBillEntry.set("stockentryseq", stockEntryCol.size());
			SaveServiceHelper.update(stockChangeBillNew);
		}

	}
}
