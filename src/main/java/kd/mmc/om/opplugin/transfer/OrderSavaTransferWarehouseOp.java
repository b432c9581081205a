/*
 * Fills in defaults on a transfer application's tree entries during save, then on the related
 * om_mftstock records once the save has run. Inside the transaction, an entry with a manufacturing
 * version but no work center or scheduler gets those values from its pdm_manuversion record, all
 * loaded in one query by setVersionMap. After the transaction, each entry's supplier id is mapped
 * by entry id, and the om_mftstock records linked to those entry ids are loaded. Each of their
 * stock entries flagged for allotment gets its warehouse and location from an enabled
 * om_warehouseset row that matches the production org, supply org and supplier. The loaded
 * om_mftstock records are then saved.
 */
package kd.mmc.om.opplugin.transfer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.om.common.utils.OMDyObjUtil;

import org.apache.commons.collections.MapUtils;

/**
 * <p>调拨申请保存
 */
public class OrderSavaTransferWarehouseOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// The supplier is read in afterExecuteOperationTransaction, and the scheduler is tested
		// for null in beginOperationTransaction.
		e.getFieldKeys().add("treeentryentity.supplier");
		e.getFieldKeys().add("treeentryentity.scheduler");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		Map<Long, Object> workcenterMaps = new HashMap<Long, Object>(16);
		Map<Long, Object> personMaps = new HashMap<Long, Object>(16);
		// Both maps are keyed by manufacturing version id and must be filled before the loop below
		// reads them.
		setVersionMap(dataEntities, workcenterMaps, personMaps);
		// 进行发放赋值：取物料版本字段“生产中心”值
		for (DynamicObject data : dataEntities) {
			DynamicObjectCollection colls = data.getDynamicObjectCollection("treeentryentity");
			for (DynamicObject entry : colls) {
				Object manuVersion = entry.get("manuversion");
				Long manuVersionId = OMDyObjUtil.getDyObjId(manuVersion);
				DynamicObject workCenter = entry.getDynamicObject("workcenter");
				DynamicObject person=entry.getDynamicObject("scheduler");
				// Only empty fields are filled, so a work center or scheduler already on the entry
				// is kept. If the version id was not found in pdm_manuversion, the map returns
				// null and the field stays empty.
				if (manuVersion != null && workCenter == null) {
					entry.set("workcenter", workcenterMaps.get(manuVersionId));
				}
				if (manuVersion != null && person == null) {
					entry.set("scheduler", personMaps.get(manuVersionId));
				}
			}
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		Set<Long> orderEntryIds = new HashSet<Long>(16);
		// Maps tree entry id to supplier id. Entries without a supplier are left out, so a stock
		// record linked to one of them keeps supplierId at 0.
		Map<Long,Long> supplierMaps = new HashMap<Long,Long>(dataEntities.length);
		for (DynamicObject data : dataEntities) {
			DynamicObjectCollection colls = data.getDynamicObjectCollection("treeentryentity");
			for (DynamicObject entry : colls) {
				orderEntryIds.add(entry.getLong("id"));
				if(entry.getDynamicObject("supplier")!=null){
					supplierMaps.put(entry.getLong("id"), entry.getDynamicObject("supplier").getLong("id"));
				}
			}
		}
		
		// 根据申请单ID查询出调拨分录集合
		QFilter stockQf = new QFilter("orderentryid", "in", orderEntryIds);
		DynamicObject[] dynamicObjs = BusinessDataServiceHelper.load("om_mftstock",
				"org,orderentryid,stockentry.isstockallot,stockentry.supplyorgid,stockentry.warehouseid,stockentry.location",
				new QFilter[] { stockQf });
		for (DynamicObject dynamicObj : dynamicObjs) {
			// 供应商取申请单分录的
			Long supplierId = 0L;
			DynamicObject org = dynamicObj.getDynamicObject("org");
			DynamicObject orderentryid = dynamicObj.getDynamicObject("orderentryid");
			if(null==orderentryid){
				continue;
			}
			// A stock record whose application entry has no supplier keeps supplierId 0, and its
			// stock entries are skipped below.
			if(supplierMaps.containsKey(orderentryid.getLong("id"))){
				supplierId=supplierMaps.get(orderentryid.getLong("id"));
			}
			DynamicObjectCollection colls = dynamicObj.getDynamicObjectCollection("stockentry");
			for (DynamicObject entry : colls) {
				if (entry.getBoolean("isstockallot")) {
					// The om_warehouseset lookup matches the stock record's production org, the
					// entry's supply org and enabled rows only. The supplier condition is added
					// only when a supplier is known.
					QFilter qf = new QFilter("orgfield", "=", org.getPkValue());
					if(null==entry.getDynamicObject("supplyorgid")||null==entry.getDynamicObject("supplyorgid")){
						continue;
					}
					qf.and(new QFilter("inorg", "=", entry.getDynamicObject("supplyorgid").getPkValue()));
					qf.and(new QFilter("enable", "=", "1"));
					// Without a supplier the entry's warehouse and location are left as they are.
					if(0L!=supplierId){
						qf.and(new QFilter("supplier", "=", supplierId));
						setWareHouse(entry,qf);
					}
				}
			}
		}
		// Saves every loaded stock record, including those whose entries were not changed.
		SaveServiceHelper.save(dynamicObjs);
	}

	/**
	 * 设置生产中心、生产员
	 * @param dataEntities
	 * @param workcenterMaps
	 * @param personMaps
	 */
	private void setVersionMap(DynamicObject[] dataEntities, Map<Long, Object> workcenterMaps,
			Map<Long, Object> personMaps) {
		// Empty version ids are skipped so the query asks only for real ids. A version shared by
		// several entries is queried once, because the set drops duplicates.
		Set<Long> manuVersionIds = new HashSet<Long>(16);
		for (DynamicObject data : dataEntities) {
			DynamicObjectCollection colls = data.getDynamicObjectCollection("treeentryentity");
			for (DynamicObject entry : colls) {
				Object manuVersion = entry.get("manuversion");
				Long manuVersionId = OMDyObjUtil.getDyObjId(manuVersion);
				if (OMDyObjUtil.isNotEmptyId(manuVersionId)) {
					manuVersionIds.add(manuVersionId);
				}
			}
		}
		// 从物料版本获取生产中心和人员
		QFilter filter = new QFilter("id", "in", manuVersionIds);
		DynamicObject[] manuVersions = BusinessDataServiceHelper.load("pdm_manuversion", "id,workcenter,person",
				new QFilter[] { filter });
		for (DynamicObject manuVersion : manuVersions) {
			workcenterMaps.put(manuVersion.getLong("id"), manuVersion.getDynamicObject("workcenter"));
			personMaps.put(manuVersion.getLong("id"), manuVersion.getDynamicObject("person"));
		}
	}
	/**
	 * 设置仓库和库位
	 * @param entry
	 * @param qf
	 */
	private void setWareHouse(DynamicObject entry,QFilter qf) {
		// If several settings match, the loop leaves the last one's warehouse and location on the
		// entry. An empty result returns early and leaves the entry untouched.
		Map<Object, DynamicObject> datas = BusinessDataServiceHelper.loadFromCache("om_warehouseset", new QFilter[]{qf});
		if(MapUtils.isEmpty(datas)){
            return;
        }
		for(DynamicObject obj : datas.values()){
			entry.set("warehouseid", obj.getDynamicObject("inwarehouse"));
			entry.set("location", obj.getDynamicObject("inlocation"));
		}
	}
}
