/*
 * Sets up the unaudit operation for stock bills. It adds "orderentryid.id" to the loaded fields so
 * that the bills carry their order entry reference. It also registers OmStockUnAuditValidator,
 * which checks those bills before unauditing.
 */
package kd.mmc.om.opplugin.stock;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.mmc.om.opplugin.stock.validator.OmStockUnAuditValidator;

/**
 * @Description 委外组件_库存单反审核操作插件
 */
public class OmStockUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("orderentryid.id");
    }

    /**
     * 添加验证
     * @param e 事件
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // A new validator instance is added on every unaudit run.
        e.addValidator(new OmStockUnAuditValidator());
    }
}
