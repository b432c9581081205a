/*
 * After field mapping, sets the units on each billentry row from its material and derives the
 * audited quantities from the mapped base quantity. Rows without a material, or whose material has
 * no master, are left untouched.
 */
package kd.mmc.om.opplugin.botp;

import java.math.BigDecimal;

import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;

/**
 * 转换后按物料设置分录单位，并计算审核数量
 */
public class OmStockReqAuditQtyBotpPlugin extends AbstractConvertPlugIn {
	@Override
	public void afterFieldMapping(AfterFieldMappingEventArgs e) {
		ExtendedDataEntity[] entities = e.getTargetExtDataEntitySet().FindByEntityKey("billentry");
		if(entities == null || entities.length==0) {
			return;
		}
		for (ExtendedDataEntity entity : entities) {
			DynamicObject dym = entity.getDataEntity();
			DynamicObject material = dym.getDynamicObject("material");
			if(material != null) {
				dym.set("unit", material.getDynamicObject("inventoryunit"));
				DynamicObject masterId = material.getDynamicObject("masterid");
				if(masterId != null) {
					dym.set("baseunit", masterId.getDynamicObject("baseunit"));
					
					// The secondary unit is overwritten only when the master has one, so a mapped
					// value survives otherwise.
					if (masterId.getDynamicObject("auxptyunit")!=null) {
						dym.set("unit2nd", masterId.getDynamicObject("auxptyunit"));
					}
					
					if(dym.getDynamicObject("unit") != null && dym.getDynamicObject("baseunit")!=null) {
						// A missing base quantity counts as zero, so the audited base quantity is
						// never null.
						BigDecimal baseqty=dym.getBigDecimal("baseqty")==null?BigDecimal.ZERO:dym.getBigDecimal("baseqty");
						dym.set("auditbaseqty", baseqty);	
						// Primary keys are compared as text. When the units differ, the base
						// quantity is converted into the inventory unit through the material
						// master; otherwise it is copied unchanged, so 10 base units stay 10.
						if (!dym.getDynamicObject("unit").getPkValue().toString()
								.equals(dym.getDynamicObject("baseunit").getPkValue().toString())) {
							dym.set("auditqty", BillUnitAndQtytHelper.getDesQtyConv(masterId,
									dym.getDynamicObject("baseunit"), dym.getBigDecimal("auditbaseqty"), dym.getDynamicObject("unit")));
						}else {
							dym.set("auditqty", dym.getBigDecimal("auditbaseqty"));
						}
					}
				}
			}
		}
	}
}
