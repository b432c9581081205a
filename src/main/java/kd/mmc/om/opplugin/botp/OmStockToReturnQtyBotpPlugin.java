/*
 * Runs after field mapping on a generated bill and reworks each billentry row. The unit becomes
 * the material's inventory unit, and the base and auxiliary units come from the material master.
 * qty is then derived from baseqty, and rows with no material keep what was mapped.
 */
package kd.mmc.om.opplugin.botp;

import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;

/**
 * 退料单分录单位、数量处理，单位取物料的库存单位。
 */
public class OmStockToReturnQtyBotpPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        //获取每行分录
        ExtendedDataEntity[] entities = e.getTargetExtDataEntitySet().FindByEntityKey("billentry");

        // A target with no billentry rows has nothing to convert.
        if (entities == null || entities.length == 0) {
            return;
        }
        for (ExtendedDataEntity entity : entities) {
            DynamicObject dym = entity.getDataEntity();
            DynamicObject material = dym.getDynamicObject("material");

            if (material != null) {
                //1、用库存单位赋单位
                dym.set("unit", material.getDynamicObject("inventoryunit"));
                //物料主档
                DynamicObject masterId = material.getDynamicObject("masterid");
                // Without a master record there is no base unit or conversion, so the row keeps
                // only the new unit and its mapped qty.
                if (masterId != null) {
                    //基本单位
                    dym.set("baseunit", masterId.getDynamicObject("baseunit"));
                    //辅助单位
                    if (masterId.getDynamicObject("auxptyunit") != null) {
                        dym.set("unit2nd", masterId.getDynamicObject("auxptyunit"));
                    }
                    //2、单位不等于基本单位，进行数量转换
                    if (dym.getDynamicObject("unit") != null && dym.getDynamicObject("baseunit") != null) {
                        // Units are compared by primary key. When they differ, baseqty is
                        // converted from the base unit into the inventory unit through the
                        // master's conversion; if that defines 12 base units per unit, 24 gives 2.
                        if (!dym.getDynamicObject("unit").getPkValue().equals(dym.getDynamicObject("baseunit").getPkValue())) {
                            //基本数量按单位换算
                            dym.set("qty", BillUnitAndQtytHelper.getDesQtyConv(masterId, dym.getDynamicObject("baseunit"), dym.getBigDecimal("baseqty"), dym.getDynamicObject("unit")));
                        } else {
                            // Same unit, so qty simply copies baseqty.
                            dym.set("qty", dym.getBigDecimal("baseqty"));
                        }
                    }
                }
            }
        }
    }
}
