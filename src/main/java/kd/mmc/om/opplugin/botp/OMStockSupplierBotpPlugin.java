/*
 * After conversion, resets and fills in the book date of every target bill, then passes the whole
 * entity array to the om service "IOmStockDealInvService.dealInvShecheme" with null as the second
 * argument. The book dates are set first, so the service already sees them.
 */
package kd.mmc.om.opplugin.botp;

import kd.bd.mpdm.business.helper.CloseDateHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 委外加工出库单 OMStockSupplierBotpPlugin
 */
public class OMStockSupplierBotpPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        String tgtMainType = getTgtMainType().toString();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(tgtMainType);
        // 初始化账簿日期
        initBookDate(tgtMainType, entitys);
        // 外采出入库关联
        DispatchServiceHelper.invokeBizService("mmc", "om", "IOmStockDealInvService", "dealInvShecheme", new Object[]{entitys,null});
    }

    /**
     * 初始化账簿日期
     */
    private void initBookDate(String tgtMainType, ExtendedDataEntity[] entitys) {
        for (ExtendedDataEntity entity: entitys) {
            DynamicObject dataEntity = entity.getDataEntity();
            // The date is cleared before the helper runs so that no value mapped from the source
            // is left in place. The helper gets the target type, the bill and the source type.
            dataEntity.set("bookdate", null);
            // 初始化账簿日期
            CloseDateHelper.initBookDate(tgtMainType,dataEntity, getSrcMainType());
        }
    }

}
