/*
 * After a conversion, fills the owner and keeper types on each detail row of the generated
 * inventory bills from each bill's inventory scheme, separately for the out side and the in side.
 * assSupplyMode first gathers the scheme ids, which feed a single scheme query. Its rows are
 * indexed by scheme id plus inventory type id. The per-row loops then look up that index for each
 * scheme line whose type matches the row. Where a chosen type is bd_supplier, the owner or keeper
 * object is loaded from the om_mftstock source through getOwner or getSupplier, with one query per
 * row.
 */
package kd.mmc.om.opplugin.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.codec.binary.StringUtils;

public class OmStockInAndOutOwnerKeeperBotpPlugin extends AbstractConvertPlugIn {
	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		// 物流明细ID
		List<Long> stockEntryIds = new ArrayList<Long>(16);
		// 当前选中的物流明细和供货方式的集合
		Map<Long, String> stockEntryIdAndSupplyMode = new HashMap<Long, String>(16);
		// 方案分录和货主
		Map<String, Map<String, String>> invSchemeIdAndOutOwnerType = new HashMap<String, Map<String, String>>(16);
		// 方案分录和货主、保管者信息
		Map<String, Map<String, String>> invSchemeIdAndOwnerType = new HashMap<String, Map<String, String>>(16);
		// Bills are picked by the target's main entity key, so the header data entities are
		// returned and their billentry rows are walked below.
		String tgtMainType = getTgtMainType().toString();
		ExtendedDataEntity[] outBills = e.getTargetExtDataEntitySet().FindByEntityKey(tgtMainType);
		// 根据物流明细获取供货方式分录
		List<Object> invSchemeIds = assSupplyMode(stockEntryIds, stockEntryIdAndSupplyMode, outBills);
		// 获取方案分录和库存类型、货主分录，保管者
		DynamicObjectCollection invSchemeDynColl = QueryServiceHelper.query("im_invscheme",
				"id," + "invtypeentry.invtype," + "invtypeentry.ownertype1," + "invtypeentry.keepertype1,"
						+ "outinvtypeentry.outinvtype,"
						+ "outinvtypeentry.outownertype1," + "outinvtypeentry.outkeepertype1",
				new QFilter[] { new QFilter("id", "in", invSchemeIds) });
		// 组合方案分录id+invtype,方便下面来获取数据
		for (DynamicObject invSchemeDyn : invSchemeDynColl) {
			// The query flattens the scheme's entry lines, so one scheme can yield several rows
			// and the same key can arrive more than once; a later row replaces the earlier map for
			// that key.
			Object invSchemeId = invSchemeDyn.get("id");
			Map<String, String> tmpOutMap = new HashMap<String, String>(16);
			Object outinvtype = invSchemeDyn.get("outinvtypeentry.outinvtype");
			tmpOutMap.put("outownertype1", invSchemeDyn.getString("outinvtypeentry.outownertype1"));
			tmpOutMap.put("outkeepertype1", invSchemeDyn.getString("outinvtypeentry.outkeepertype1"));
			// Key example: scheme 100 with out type 7 gives "100_7"; a missing type gives
			// "100_null", which is the same key the lookup below builds for a scheme line without
			// a type.
			invSchemeIdAndOutOwnerType.put(invSchemeId + "_" + getDyObjId(outinvtype), tmpOutMap);
			Map<String, String> tmpInMap = new HashMap<String, String>(16);
			Object invtype = invSchemeDyn.get("invtypeentry.invtype");
			tmpInMap.put("ownertype1", invSchemeDyn.getString("invtypeentry.ownertype1"));
			tmpInMap.put("keepertype1", invSchemeDyn.getString("invtypeentry.keepertype1"));
			invSchemeIdAndOwnerType.put(invSchemeId + "_" + getDyObjId(invtype), tmpInMap);
		}

		// The out rows of the scheme are matched against the entry's out inventory type, the in
		// rows against its in inventory type.
		for (ExtendedDataEntity outBill : outBills) {
			DynamicObject outBillDyn = outBill.getDataEntity();
			// The scheme object supplies the id and its own entry lines, while the owner and
			// keeper values are read from the index built above for the same scheme id.
			DynamicObject invScheme = outBillDyn.getDynamicObject("invscheme");
			Object invSchemeId = invScheme.get("id");
			DynamicObjectCollection billEntry = outBillDyn.getDynamicObjectCollection("billentry");
			// 取出订单上的出入库类型,找到对应的出入库明细行,将货主类型和保管者信息带出
			for (DynamicObject entry : billEntry) {
				Object outinvType = entry.get("outinvtype");
				// getDyObjId accepts either a loaded object or a bare Long, so both forms of the
				// field compare the same way against the scheme line ids.
				Long outinvTypeId = getDyObjId(outinvType);
				Long invTypeId = getDyObjId(entry.get("invtype"));

				DynamicObjectCollection outInvTypeEntry = invScheme.getDynamicObjectCollection("outinvtypeentry");
				for (DynamicObject dyn : outInvTypeEntry) {
					Object outinvtype = dyn.get("outinvtype");
					Long dyObjId = getDyObjId(outinvtype);
					Map<String, String> outInvTypeMap = invSchemeIdAndOutOwnerType
							.get(invSchemeId + "_" + dyObjId);
					String outOwnerType = outInvTypeMap.get("outownertype1");
					String outKeeperType = outInvTypeMap.get("outkeepertype1");
					// A scheme line applies only when its type id equals the row's out type and
					// neither value is an empty string; a null value passes this check and is
					// written as is. When several lines carry the same type, the last match wins.
					if (dyObjId != null && dyObjId.equals(outinvTypeId)
							&& (!"".equals(outOwnerType) && !"".equals(outKeeperType))) {
						entry.set("outownertype", outOwnerType);
						if (StringUtils.equals("bd_supplier", outOwnerType)) {
							// For a supplier owner, the owner comes from the source stock entry,
							// keyed by the row's srcbillentryid.
							entry.set("outowner", this.getOwner(entry.getLong("srcbillentryid")));
						}
						entry.set("outkeepertype", outKeeperType);
						if (StringUtils.equals("bd_supplier", outKeeperType)) {
							// The keeper is not taken from the same place as the owner: it is the
							// supplier on the source bill's order entry, keyed by srcbillid.
							entry.set("outkeeper", this.getSupplier(entry.getLong("srcbillid")));
						}
					}
				}

				DynamicObjectCollection invTypeEntry = invScheme.getDynamicObjectCollection("invtypeentry");
				for (DynamicObject dyn : invTypeEntry) {
					Object invtype = dyn.get("invtype");
					Long dyObjId = getDyObjId(invtype);
					Map<String, String> inInvTypeMap = invSchemeIdAndOwnerType.get(invSchemeId + "_" + dyObjId);
					String inOwnerType = inInvTypeMap.get("ownertype1");
					String inKeeperType = inInvTypeMap.get("keepertype1");
					// Same rule as the out side, checked against the row's in type and the
					// scheme's invtypeentry lines.
					if (dyObjId != null && dyObjId.equals(invTypeId)
							&& (!"".equals(inOwnerType) && !"".equals(inKeeperType))) {
						entry.set("ownertype", inOwnerType);
						if (StringUtils.equals("bd_supplier", inOwnerType)) {
							entry.set("owner", this.getOwner(entry.getLong("srcbillentryid")));
						}
						entry.set("keepertype", inKeeperType);
						if (StringUtils.equals("bd_supplier", inKeeperType)) {
							entry.set("keeper", this.getSupplier(entry.getLong("srcbillid")));
						}
					}
				}

			}

		}

	}

	/**
	 * Walks every bill to collect one scheme id per bill, keeping duplicates, and adds every row's
	 * source entry id to the caller's list. It then fills the caller's map with each source stock
	 * entry's supply mode from om_mftstock. Only the scheme ids are returned.
	 */
	private List<Object> assSupplyMode(List<Long> stockEntryIds, Map<Long, String> stockEntryIdAndSupplyMode,
			ExtendedDataEntity[] outBills) {
		List<Object> invSchemeIds = new ArrayList<Object>(16);
		for (ExtendedDataEntity outBill : outBills) {
			DynamicObject outBillDyn = outBill.getDataEntity();
			// 方案分录表单id
			Object invScheme = outBillDyn.get("invscheme");
			invSchemeIds.add(getDyObjId(invScheme));
			DynamicObjectCollection billentry = outBillDyn.getDynamicObjectCollection("billentry");
			for (DynamicObject entry : billentry) {
				Long srcBillEntryid = entry.getLong("srcbillentryid");
				stockEntryIds.add(srcBillEntryid);
			}
		}
		QFilter qFilter = new QFilter("stockentry.id", "in", stockEntryIds);
		DynamicObjectCollection mftStockDynColl = QueryServiceHelper.query("om_mftstock",
				"stockentry," + "stockentry.id, " + "stockentry.supplymode", new QFilter[] { qFilter });
		for (DynamicObject mftStockDyn : mftStockDynColl) {
			Long stockEntryId = mftStockDyn.getLong("stockentry.id");
			String supplyMode = mftStockDyn.getString("stockentry.supplymode");
			stockEntryIdAndSupplyMode.put(stockEntryId, supplyMode);
		}
		return invSchemeIds;
	}

	/**
	 * Reads the first om_mftstock row whose stock entry id matches and loads that entry's supplier
	 * from cache. With no matching row, get(0) throws, so the id must point at an existing entry.
	 */
	private Object getOwner(long id) {
		DynamicObjectCollection colls = QueryServiceHelper.query("om_mftstock", "stockentry.supplierid",
				new QFilter[] { new QFilter("stockentry.id", "=", id) });
		Object supplierId = colls.get(0).get("stockentry.supplierid");
		return BusinessDataServiceHelper.loadSingleFromCache(supplierId, "bd_supplier");
	}

	/**
	 * Works like getOwner, but filters om_mftstock by header id and takes the supplier on the
	 * linked order entry.
	 */
	private Object getSupplier(long id) {
		DynamicObjectCollection colls = QueryServiceHelper.query("om_mftstock", "orderentryid.supplier",
				new QFilter[] { new QFilter("id", "=", id) });
		Object supplierId = colls.get(0).get("orderentryid.supplier");
		return BusinessDataServiceHelper.loadSingleFromCache(supplierId, "bd_supplier");
	}

	/**
	 * Reduces a reference value to its id: null stays null, a DynamicObject yields its id field, a
	 * Long is returned as is, and any other type, such as an Integer 5, yields null.
	 */
	public static Long getDyObjId(Object dyObj) {
		if (dyObj == null) {
			return null;
		}
		if (dyObj instanceof DynamicObject) {
			return ((DynamicObject) dyObj).getLong("id");
		}
		if (dyObj instanceof Long) {
			return (Long) dyObj;
		}
		return null;
	}
}
