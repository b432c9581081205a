/*
 * After an outsourcing transfer record is saved, fills a default warehouse and location on stock
 * entries that are flagged for allotment and have no warehouse yet. The supplier comes from the
 * linked application entry. Together with the production org and the entry's supply org, it
 * selects an enabled om_warehouseset row, whose inbound warehouse and location setWareHouse copies
 * onto the entry. Records without a linked application entry are skipped, and the records are
 * written back with update.
 */
package kd.mmc.om.opplugin.transfer;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 
 * <p>委外调拨设置默认仓库和库位
 */
public class OrderTransferWarehouseOp extends AbstractOperationServicePlugIn {

	/**
	 * orderentryid.supplier is loaded so that the linked entry's supplier can be read without a
	 * second query.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// 供应商
		e.getFieldKeys().add("supplier");
		// 生产组织
		e.getFieldKeys().add("org");
		// 是否调拨
		e.getFieldKeys().add("stockentry.isstockallot");
		// 调入组织
		e.getFieldKeys().add("stockentry.supplyorgid");
		// 仓库
		e.getFieldKeys().add("stockentry.warehouseid");
		// 库位
		e.getFieldKeys().add("stockentry.location");
		// 关联申请单分录的供应商
		e.getFieldKeys().add("orderentryid.supplier");
	}
	
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject data : dataEntities) {
			DynamicObject org = data.getDynamicObject("org");
			DynamicObject orderentry = data.getDynamicObject("orderentryid");
			if(null==orderentry){
				continue;
			}
			DynamicObject supplier = orderentry.getDynamicObject("supplier");
			DynamicObjectCollection colls = data.getDynamicObjectCollection("stockentry");
			for (DynamicObject entry : colls) {
				// 仓库值可能是实体或ID
				Object wareHouse=entry.get("warehouseid");
				// The warehouse field may hold an entity or a bare id, and both are reduced to an
				// id, with 0 meaning empty. For example, an entry whose warehouse id is 0 goes on
				// to the lookup, and one whose id is 12345 is skipped.
				Long wareHouseId=0L;
				if(wareHouse instanceof DynamicObject){
					wareHouseId = ((DynamicObject)wareHouse).getLong("id");
				}
				if(wareHouse instanceof Long){
					wareHouseId = (Long)wareHouse;
				}
				// 已有仓库时不处理
				if(null!=wareHouseId && !"0".equals(wareHouseId.toString())){
					continue;
				}
				if (entry.getBoolean("isstockallot")) {
					QFilter qf = new QFilter("orgfield", "=", org.getPkValue());
					if(null==entry.getDynamicObject("supplyorgid")){
						continue;
					}
					qf.and(new QFilter("inorg", "=", entry.getDynamicObject("supplyorgid").getPkValue()));
					qf.and(new QFilter("enable", "=", "1"));
					// With no supplier on the linked entry, the stock entry keeps its empty
					// warehouse.
					if(null!=supplier){
						qf.and(new QFilter("supplier", "=", supplier.getPkValue()));
						setWareHouse(entry,qf);
					}
				}
			}
		}
		// Writes back every record in dataEntities, changed or not.
		SaveServiceHelper.update(dataEntities);
	}
	/**
	 * 根据条件设置默认仓库和库位
	 * @param entry
	 * @param qf
	 */
	private void setWareHouse(DynamicObject entry,QFilter qf) {
		// If several settings match, the last one iterated wins. With no match, nothing is set.
		Map<Object, DynamicObject> datas = BusinessDataServiceHelper.loadFromCache("om_warehouseset", new QFilter[]{qf});
		for(DynamicObject obj : datas.values()){
			entry.set("warehouseid", obj.getDynamicObject("inwarehouse"));
			entry.set("location", obj.getDynamicObject("inlocation"));
		}
	}

}
