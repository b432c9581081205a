/*
 * After stock bills are audited, gathers the outsourcing-order entry ids they reference and tracks
 * those entries down to purchase orders ("pm_purorderbill"). It keeps only purchase orders whose
 * billstatus is "C" and sends the entry ids linked to them to the "MftstockAutoPushService"
 * business service. onPreparePropertys loads "orderentryid.id" so that
 * afterExecuteOperationTransaction can read it from each data entity. If the service reports
 * failure, its error message is raised as a KDBizException.
 */
package kd.mmc.om.opplugin.stock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.om.common.botp.BotpTrackerHelper;

/**
 * @Description  委外组件_库存单审核操作插件。
 */

public class OmStockAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Without this field key, the entities handed to afterExecuteOperationTransaction would
        // not carry the order entry reference that it reads.
        e.getFieldKeys().add("orderentryid.id");
    }

    /**
     * 审核后，对已审核的下游采购订单自动生成补货清单
     */
    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // A set drops duplicates when several stock bills point to the same order entry.
        Set<Long> orderEntryIds = new HashSet<>(16);
        //记录委外订单分录id
        DynamicObject[] stockes = e.getDataEntities();
        for (DynamicObject stock : stockes) {
            orderEntryIds.add(stock.getLong("orderentryid.id"));
        }

        //追踪委外订单下游采购订单信息
        Map<Object, Set<Object>> entryIdMap = BotpTrackerHelper.trackDown("om_mftorder", "treeentryentity",
                "pm_purorderbill", orderEntryIds.toArray(new Long[0]));
        //没有下游采购订单直接退出
        if (!entryIdMap.isEmpty()) {
            //采购订单id和委外订单分录id的映射
            Map<Long, Set<Long>> orderId2orderEntryId = new HashMap<>();
            // Inverts the tracking result: each purchase order id maps back to its order entry ids.
            for (Map.Entry<Object, Set<Object>> entry : entryIdMap.entrySet()) {
                for (Object obj : entry.getValue()) {
                    // Tracker keys are order entry ids and values are purchase order ids, and both
                    // are parsed from their string form. For example, {10:[500,501], 11:[500]}
                    // becomes {500:[10,11], 501:[10]}.
                    orderId2orderEntryId.computeIfAbsent(Long.parseLong(obj + ""), k -> new HashSet<>()).add(Long.parseLong(entry.getKey() + ""));
                }
            }

            List<QFilter> filters = new ArrayList<>(2);
            //单据id in 追踪到的采购订单单据id
            filters.add(new QFilter("id", "in", orderId2orderEntryId.keySet()));
            //已审核
            filters.add(new QFilter("billstatus", "=", "C"));
            // The two filters are combined, so only tracked purchase orders that are also in
            // status "C" are returned. Their primary keys are converted to Long through their
            // string form.
            Set<Long> auditOrderBillIds = QueryServiceHelper.queryPrimaryKeys("pm_purorderbill",
                    filters.toArray(new QFilter[2]), null, -1)
                    .stream()
                    .map(v -> Long.parseLong(v.toString()))
                    .collect(Collectors.toSet());
            // If none of the tracked purchase orders is audited, nothing is pushed and the method
            // ends without error.
            if (auditOrderBillIds.isEmpty()) {
                return;
            }

            Set<Long> orderEntryids = new HashSet<>(auditOrderBillIds.size());
            for (Long auditOrderBillId : auditOrderBillIds) {
                // Every audited id came from orderId2orderEntryId's key set, so get finds an entry
                // here. Continuing the example, if only order 500 is audited, the pushed set is
                // {10,11}.
                orderEntryids.addAll(orderId2orderEntryId.get(auditOrderBillId));
            }

            //调用服务按委外订单分录自动生成补货清单
            Map<String, Set<Long>> orderEntryIdsMap = new HashMap<>();
            orderEntryIdsMap.put("orderEntryIds", orderEntryids);
            // The service receives one map argument under the key "orderEntryIds". It returns a
            // map that is read for "isSuccess" and, on failure, for "errorMsg".
            Map<String, Object> pushResult = (Map<String, Object>) DispatchServiceHelper
                    .invokeBizService("mmc", "om", "MftstockAutoPushService",
                            "mftstockAutoPushByOrderEntryIds", new Object[]{orderEntryIdsMap});
            boolean isSuccess = (Boolean) pushResult.get("isSuccess");
            if (!isSuccess) {
                String msg = String.format(
                        ResManager.loadKDString("委外组将清单对应的协同组件清单生成失败：%1$s"
                                , "OmStockAuditOp_0", "mmc-om-opplugin", new Object[0]),
                        pushResult.get("errorMsg").toString());
                // The service's errorMsg is substituted into the localized message
                // OmStockAuditOp_0 before it is thrown.
                throw new KDBizException(msg);
            }
        }
    }
}
