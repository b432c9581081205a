/*
 * Rejects a warehouse setting when an enabled setting with the same production org, in-org and
 * supplier already exists, or when an earlier record in the same batch has that same combination.
 * For each record the three ids form a key. A key already seen in the batch gets an error at once.
 * A new key is checked against om_warehouseset, and a found row that is not the record itself also
 * gets an error.
 */
package kd.mmc.om.opplugin.transfer.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 
 * <p>调拨供应仓库设置校验器
 *
 */
public class OmOrderWareHouseValidator extends AbstractValidator {
	private static final String ORG = "orgfield";
	private static final String IN_ORG = "inorg";
	private static final String SUPPLIER = "supplier";
	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		List<String> keys = new ArrayList<String>(dataEntities.length);
		String key="";
		for (ExtendedDataEntity extendedDataEntity : dataEntities) {
			DynamicObject wareHouseBill = extendedDataEntity.getDataEntity();
			// The record's own id is kept so that re-saving an existing setting does not clash
			// with its own stored row.
			long pkObj = (Long)wareHouseBill.getPkValue();
			QFilter qf = new QFilter("enable", "=", "1");
			DynamicObject org = wareHouseBill.getDynamicObject(ORG);
			qf.and(new QFilter(ORG, "=", org.getPkValue()));
			DynamicObject inorg = wareHouseBill.getDynamicObject(IN_ORG);
			qf.and(new QFilter(IN_ORG, "=", inorg.getPkValue()));
			DynamicObject supplier = wareHouseBill.getDynamicObject(SUPPLIER);
			qf.and(new QFilter(SUPPLIER, "=", supplier.getPkValue()));
			// Key is "orgId,inorgId,supplierId", for example "1,100,200".
			key=org.getPkValue()+","+inorg.getPkValue()+","+supplier.getPkValue();
			// A second record in the batch with the same key is flagged without a query, even
			// though neither is stored yet.
			if(keys.contains(key)){
				this.addErrorMessage(extendedDataEntity, ResManager
						.loadKDString("一个\"生产组织\"下同一个\"调入组织\"、\"供应商\"只允许存在一个\"仓库\"。", "OmOrderWareHouseValidator_0",
								"mmc-om-opplugin", new Object[0]));
			}else{
				keys.add(key);
				try (DataSet result = QueryServiceHelper.queryDataSet("queryWareHouseSet", "om_warehouseset",
						"id", new QFilter[]{qf}, null)) {
				// Only the first matching row is read. If that row is the record being saved, no
				// error is raised.
				if (result.hasNext()) {
					Row row = result.next();
					long  id = (Long)row.get("id");
					if(id!=pkObj){
						this.addErrorMessage(extendedDataEntity, ResManager.loadKDString(
								"一个\"生产组织\"下同一个\"调入组织\"、\"供应商\"只允许存在一个\"仓库\"。",
								"OmOrderWareHouseValidator_0", "mmc-om-opplugin", new Object[0]));
					}
				}
				}
			}
		}
	}
 
}
