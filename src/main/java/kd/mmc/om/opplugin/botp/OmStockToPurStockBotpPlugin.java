/*
 * After a conversion, fills the business partner and the purchasing organization on each generated
 * bill. It first gathers the distinct supplier ids and purchase order numbers of all bills and
 * runs one query for each set. It then writes the looked-up values back, so the number of queries
 * does not grow with the bill count.
 */
package kd.mmc.om.opplugin.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OmStockToPurStockBotpPlugin extends AbstractConvertPlugIn {

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		String tgtMainType = getTgtMainType().toString();
		ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(tgtMainType);
		// 供应商ID
		Set<Long> supplierIds = new HashSet<Long>(16);
		// 采购订单号
		Set<String> pobillnos = new HashSet<String>(16);
		// The sets remove duplicates, so each supplier id or order number appears once in the IN
		// filters.
		for (ExtendedDataEntity extendedDataEntity : entitys) {
			DynamicObject purModulelist = extendedDataEntity.getDataEntity();
			supplierIds.add(purModulelist.getLong("supplier.id"));
			pobillnos.add(purModulelist.getString("pobillno"));
		}
		// 供应商ID->供应商协同ID
		Map<Long, Long> supplierId2BizpartnerId = new HashMap<Long, Long>(supplierIds.size());
		DataSet supplierDataSet = QueryServiceHelper.queryDataSet("query-bd_supplier", "bd_supplier", "id,bizpartner",
				new QFilter("id", "in", supplierIds).toArray(), null);
		// The DataSet is closed in finally, so it is released even if reading a row fails.
		try {
			for (Row row : supplierDataSet) {
				supplierId2BizpartnerId.put(row.getLong("id"), row.getLong("bizpartner"));
			}
		} finally {
			if (supplierDataSet != null) {
				supplierDataSet.close();
			}
		}
		// 采购订单号->采购组织
		Map<String, Long> pobillno2Org = new HashMap<String, Long>(pobillnos.size());
		DataSet orderDataSet = QueryServiceHelper.queryDataSet("query-pm_purorderbill", "pm_purorderbill",
				"billno,org", new QFilter("billno", "in", pobillnos)
						.toArray(),
				null);
		try {
			for (Row row : orderDataSet) {
				// If several orders share a bill number, the last row read wins.
				pobillno2Org.put(row.getString("billno"), row.getLong("org"));
			}
		} finally {
			if (orderDataSet != null) {
				orderDataSet.close();
			}
		}
		for (ExtendedDataEntity extendedDataEntity : entitys) {
			DynamicObject purModulelist = extendedDataEntity.getDataEntity();
			// A supplier or order number not found by the queries yields null from the map, so
			// that field is set to null.
			purModulelist.set("bizpartner", supplierId2BizpartnerId.get(purModulelist.getLong("supplier.id")));
			purModulelist.set("org", pobillno2Org.get(purModulelist.getString("pobillno")));
		}
	}

}
