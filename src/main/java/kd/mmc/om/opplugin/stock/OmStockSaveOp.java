/*
 * Save plugin that acts only on "om_mftstock" bills whose isinitbill flag is true. Before the
 * transaction, it recomputes useqty and wipqty on each stockentry row through
 * MPDMMftGenStocksUtils. After the transaction, it collects those bills' outsourcing order ids and
 * runs the "calmaterial" operation on "om_mftorder" once for all of them. Both hooks return at
 * once for any other entity type. onPreparePropertys loads the flag, the transaction type and the
 * two row quantities that the hooks read and write.
 */
package kd.mmc.om.opplugin.stock;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.om.common.utils.OMDyObjUtil;

/**
 * @Description 委外组件_库存单保存操作插件
 */
public class OmStockSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        //是否初始化单据
        e.getFieldKeys().add("isinitbill");
        //事务处理类型
        e.getFieldKeys().add("transactiontypeid");
        //本次消耗数量：单据体消耗数量
        e.getFieldKeys().add("stockentry.useqty");
        //本次生产投入：单据体投入数量
        e.getFieldKeys().add("stockentry.wipqty");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // billEntityType is inherited from the base plugin; the name check keeps this logic off
        // any other bill that the plugin is bound to.
        String name = billEntityType.getName();
        if(!"om_mftstock".equals(name)){
            return;
        }

        DynamicObject[] dataEntities = e.getDataEntities();
        for(DynamicObject dataEntity : dataEntities){
            //累计调整本次消耗数量
            // 是否初始化单据：计算本次消耗数量
            boolean isinitbill =  dataEntity.getBoolean("isinitbill");
            if(isinitbill){
                // The order entry reference is reduced to its id. Together with the transaction
                // type and the form id "om_mftorder", it feeds the consumption calculation for
                // every row of this bill.
                Long orderentryid = OMDyObjUtil.getDyObjId(dataEntity.get("orderentryid"));
                DynamicObject transactiontype = dataEntity.getDynamicObject("transactiontypeid");
                DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("stockentry");
                // Rows are changed in place before saving, so the recalculated useqty and wipqty
                // are stored with the bill. wipqty is derived from the row alone.
                for(DynamicObject entry : entryColl){
                    BigDecimal useQty = MPDMMftGenStocksUtils.aculUseQty(entry, orderentryid, transactiontype, "om_mftorder");
                    //更新本次消耗数量  -- 确定 针对委外订单分录的所有物料类型的单据体行
                    entry.set("useqty", useQty);
                    //累计调整本次投入数量
                    //本次投入数量  -- 确定 针对委外订单分录的所有物料类型的单据体行
                    BigDecimal wipqty = MPDMMftGenStocksUtils.aculWIPQty(entry);
                    //更新本次投入数量
                    entry.set("wipqty", wipqty);
                }
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String name = billEntityType.getName();
        if(!"om_mftstock".equals(name)){
            return;
        }

        // 根据补货清单，汇总信息批量调用委外订单的计算物用量服务
        DynamicObject[] objs = e.getDataEntities();
        // Ids are gathered into one list so that calmaterial runs as a single batch rather than
        // once per bill.
        List<Object> updateOrder = new ArrayList<>(16);
        for(DynamicObject obj : objs){
            // 是否初始化单据：触发计算物用量
            boolean isinitbill =  obj.getBoolean("isinitbill");
            if(isinitbill){
                // 委外订单id
                String orderidStr = obj.getString("orderid");
                // orderid is read as a string and parsed, so a value that is not numeric throws
                // NumberFormatException.
                updateOrder.add(Long.valueOf(orderidStr));
            }
        }
        // 调委外订单计算用量操作
        if(updateOrder != null && updateOrder.size() > 0){
            // This is reached only when at least one initialization bill was saved. The operation
            // is passed a default OperateOption with nothing set.
            OperationServiceHelper.executeOperate("calmaterial", "om_mftorder", updateOrder.toArray(), OperateOption.create());
        }
    }
}
