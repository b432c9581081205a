/*
 * Checks and finishes target bills after conversion. It first sends all target bills to the
 * inventory service "InvBillBotpService.imBillsAfterConvert" and puts the returned bills back into
 * the extended entities by position. It then collects the source ids from each entry's "srcbillid"
 * and loads those om_mftstock records with their linked order entries. It stops the conversion
 * with a business exception when no source record carries a purchase order number. It also stops
 * it when any linked pm_purorderbill has a status other than "C".
 */
package kd.mmc.om.opplugin.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 外采生产采购关联出入库处理
 */
public class OMDealInvBotpPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        String tgtMainType = getTgtMainType().toString();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(tgtMainType);
        // The list keeps the same order as entitys because the bill returned by the service is
        // matched back to each entity by index.
        List<DynamicObject> bills = new ArrayList<>(entitys.length);
        for (int i = 0; i < entitys.length; i++) {
            DynamicObject obj = entitys[i].getDataEntity();
            bills.add(obj);
        }
        // The service result replaces the local list, and bills.get(i) below takes each item as
        // the bill for entitys[i], so the returned list must keep that order and length.
        bills = (List<DynamicObject>) DispatchServiceHelper.invokeBizService
                ("scmc", "im", "InvBillBotpService", "imBillsAfterConvert", new Object[]{tgtMainType, bills});
        Set<Long> stockPks = new HashSet<>(16);
        for (int i = 0; i < entitys.length; i++) {
            DynamicObject obj = entitys[i].getDataEntity();
            // The source ids are read from the entity before it is replaced on the next step, so
            // they come from the converted bill, not from the service result.
            for (DynamicObject dyn : obj.getDynamicObjectCollection("billentry")) {
                stockPks.add(dyn.getLong("srcbillid"));
            }
            entitys[i].setDataEntity(bills.get(i));
        }
        // The set is empty when there are no target bills or none of them has entry rows, and then
        // no purchase order check is done.
        if(CollectionUtils.isEmpty(stockPks)){
            // 没有来源单据
            return;
        }
        Set<String> stockBillNoSet=new HashSet<>(entitys.length);
        // Maps each purchase order bill number to a stock bill number. When two stock records
        // share one purchase order, the later one overwrites the earlier, so the error names only
        // one of them.
        Map<String,String> billMaps=new HashMap<>(entitys.length);
        // 加载来源单据
        DynamicObject[] stocks = BusinessDataServiceHelper.load("om_mftstock", "billno,orderentryid", new QFilter[]{new QFilter("id", "in", stockPks)});
        for (DynamicObject stock : stocks) {
            String purBillNo = stock.getDynamicObject("orderentryid").getString("orderbillno");
            stockBillNoSet.add(stock.getString("billno"));
            if(StringUtils.isNotEmpty(purBillNo)){
                billMaps.put(purBillNo,stock.getString("billno"));
            }
        }
        // The exception is thrown only when no loaded stock record has a purchase order number.
        // Records without one are passed over when at least one other record has a number.
        if(CollectionUtils.isEmpty(billMaps.keySet())){

            throw new KDBizException(String.format(ResManager.loadKDString("未查询到与%1$s关联的采购订单。", "OMDealInvBotpPlugin_2", "mmc-om-opplugin", new Object[0]), stockBillNoSet.toString()));
        }
        // 请确保...关联的采购订单 已审核
        QFilter qf = new QFilter("billno", "in", billMaps.keySet());
        qf.and(new QFilter("billstatus", "!=", "C"));
        DynamicObjectCollection colls = QueryServiceHelper.query("pm_purorderbill", "billno", new QFilter[]{qf});
        if(CollectionUtils.isNotEmpty(colls)) {
            StringJoiner stringJoiner = new StringJoiner("、");
            for (DynamicObject dyn : colls) {
                // Each purchase order number returned by the query is turned back into its stock
                // bill number, so the message lists stock bills joined by "、".
                stringJoiner.add(billMaps.get(dyn.getString("billno")));
            }
            throw new KDBizException(String.format(ResManager.loadKDString("请确保（%1$s）关联的采购订单已审核。", "OMDealInvBotpPlugin_0", "mmc-om-opplugin", new Object[0]),
                    stringJoiner.toString()));
        }
    }

}
