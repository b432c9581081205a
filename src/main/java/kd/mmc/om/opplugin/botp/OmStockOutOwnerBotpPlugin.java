/*
 * After a conversion, copies the out-side owner type and keeper type from each bill's inventory
 * scheme onto the matching detail rows of the generated bills. assSupplyMode collects the scheme
 * ids for a single scheme query. The query's rows are indexed by scheme id plus out inventory type
 * id. Each detail row then looks up that index for every scheme out line of the same type. Unlike
 * the in-and-out plugin, only the type fields are set here, and no owner or keeper object is
 * loaded.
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
import kd.bos.servicehelper.QueryServiceHelper;

public class OmStockOutOwnerBotpPlugin extends AbstractConvertPlugIn {

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		// 物流明细ID
		List<Long> stockEntryIds = new ArrayList<Long>(16);
		// 当前选中的物流明细和供货方式的集合
		Map<Long, String> stockEntryIdAndSupplyMode = new HashMap<Long, String>(16);
		// 方案分录和货主
		Map<String, Map<String, String>> invSchemeIdAndOutOwnerType = new HashMap<String, Map<String, String>>(16);
		String tgtMainType = getTgtMainType().toString();
		ExtendedDataEntity[] outBills = e.getTargetExtDataEntitySet().FindByEntityKey(tgtMainType);
		// 根据物流明细获取供货方式分录
		List<Object> invSchemeIds = this.assSupplyMode(stockEntryIds, stockEntryIdAndSupplyMode, outBills);
		// 获取方案分录和库存类型、货主分录
		DynamicObjectCollection invSchemeDynColl = QueryServiceHelper.query("im_invscheme",
				"id," + "outinvtypeentry.outinvtype,"
				+ "outinvtypeentry.outownertype1," + "outinvtypeentry.outkeepertype1",
				new QFilter[] { new QFilter("id", "in", invSchemeIds) });
		// 组合方案分录id+invtype,方便下面来获取数据
		for (DynamicObject invSchemeDyn : invSchemeDynColl) {
			// There is one result row per scheme out line. Key example: scheme 100 with out type 7
			// gives "100_7", and a later row with the same key replaces the earlier map.
			Object invSchemeId = invSchemeDyn.get("id");
			Map<String, String> tmpMap = new HashMap<String, String>(16);
			Object outinvtype = invSchemeDyn.get("outinvtypeentry.outinvtype");
			tmpMap.put("outownertype1", invSchemeDyn.getString("outinvtypeentry.outownertype1"));
			tmpMap.put("outkeepertype1", invSchemeDyn.getString("outinvtypeentry.outkeepertype1"));
			invSchemeIdAndOutOwnerType.put(invSchemeId + "_" + getDyObjId(outinvtype), tmpMap);
		}

		for (ExtendedDataEntity outBill : outBills) { 
			DynamicObject outBillDyn = outBill.getDataEntity();
			// The scheme's own out lines drive the loop below, while the type values are read from
			// the index built above for the same scheme id.
			DynamicObject invScheme = outBillDyn.getDynamicObject("invscheme");
			Object invSchemeId = invScheme.get("id");
			DynamicObjectCollection billEntry = outBillDyn.getDynamicObjectCollection("billentry");
			// 取出订单上的出入库类型,找到对应的出入库明细行,将货主类型带出
			for (DynamicObject entry : billEntry) {
				Object outinvType = entry.get("outinvtype");
				Long outinvTypeId = getDyObjId(outinvType);
				DynamicObjectCollection outInvTypeEntry = invScheme.getDynamicObjectCollection("outinvtypeentry");
				for (DynamicObject dyn : outInvTypeEntry) {
					Object outinvtype = dyn.get("outinvtype");
					Long dyObjId = getDyObjId(outinvtype);
					Map<String, String> outInvTypeMap = invSchemeIdAndOutOwnerType
							.get(invSchemeId + "_" + dyObjId);
					String outOwnerType = outInvTypeMap.get("outownertype1");
					String outKeeperType = outInvTypeMap.get("outkeepertype1");
					// Only a line whose type id equals the row's out type, and whose two values
					// are not empty strings, is applied. Null values pass this check and are
					// written. When several lines share the type, the last one wins.
					if (dyObjId != null && dyObjId.equals(outinvTypeId)
							&& (!"".equals(outOwnerType) && !"".equals(outKeeperType))) {
						entry.set("outownertype", outOwnerType);
						entry.set("outkeepertype", outKeeperType);
					}
				}
			}
		}

	}

	/**
	 * Gathers one scheme id per bill and every row's source entry id, then maps each om_mftstock
	 * stock entry id to its supply mode in the caller's map. Only the scheme ids are returned.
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
	 * Turns a reference value into its id: a DynamicObject gives its id, a Long gives itself, and
	 * null or any other type gives null.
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
