/*
 * Blocks reversing the release of order entries that already have downstream work. validate runs
 * two checks on the same batch. checkPurBill rejects entries traced to a purchase requisition or
 * purchase order. checkMfttechnics runs only for bills whose transaction type does not release
 * process information on release, and rejects entries whose operation plan has an operation in
 * status D, E, F or G. Each check gathers entry IDs (the rows named in the operateOption variable,
 * or every tree entry), traces them downstream with BotpTrackerHelper.trackDown, and reports each
 * failing entry by its seq.
 */
package kd.mmc.om.opplugin.order.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.om.common.botp.BotpTrackerHelper;
import kd.mmc.om.common.utils.OMBillUtil;

/**
 * 订单反下达校验器
 *
 */
public class OrderUnTransmitValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        //已产生下游采购申请单/采购订单-禁止反下达
        this.checkPurBill(dataEntities);
        //业务类型未勾选下达同时释放工艺信息的单据，才校验工序计划的工序状态
        List<ExtendedDataEntity> techNotReleasedEntities = Arrays.stream(dataEntities).filter(a -> !a.getDataEntity().getBoolean("transactiontype.isreleasetechnis")).collect(Collectors.toList());
        // Neither check returns early and both only add messages, so a bill that fails the
        // purchase check is still checked here and can collect messages from both.
        this.checkMfttechnics(techNotReleasedEntities);
    }


    //下游工序计划的工序状态为D、E、F、G时-禁止反下达
    private void checkMfttechnics(List<ExtendedDataEntity> dataEntities) {
        Set<Long> entryIdSet = new HashSet<>(6);
        //收集需要反下达的分录ID
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            String billNo = obj.getString("billno");
            // When operateOption is set, only the rows it lists for this bill number are checked.
            // Each row ID string is parsed with Long.valueOf, which throws NumberFormatException
            // on a non-numeric value.
            String operateOptionStr = this.getOption().getVariableValue("operateOption");
            long[] entryIds = null;
            if (StringUtils.isNotEmpty(operateOptionStr)) {
                List<String> billSelectRowIds = OMBillUtil.getBillSelectRowInfo(operateOptionStr, billNo);
                entryIds = billSelectRowIds.stream().mapToLong(Long::valueOf).toArray();
            } else {
                // Without the option, every tree entry of the bill is checked.
                DynamicObjectCollection entryColl = obj.getDynamicObjectCollection("treeentryentity");
                entryIds = entryColl.stream().mapToLong(a -> a.getLong("id")).toArray();
            }

            if (entryIds != null)
                for (long entryId : entryIds) {
                    entryIdSet.add(entryId);
                }
        }

        // The set drops IDs repeated across bills, so one batch trace covers all entries of all
        // bills.
        long[] sEntryIds = entryIdSet.stream().mapToLong(Long::valueOf).toArray();
        List<String> targetEntitys = new ArrayList<>(2);
        targetEntitys.add("om_mfttechnics");
        // The result maps each traced entry ID to the IDs of its downstream operation plans. An
        // entry with no plan has no key.
        Map<Object, Set<Object>> entryId_tBillId = BotpTrackerHelper.trackDown("om_mftorder", "treeentryentity", targetEntitys, ArrayUtils.toObject(sEntryIds));

        //收集所有的工序计划的ID
        Set<Object> mfttechnicsIds = new HashSet<>(6);
        entryId_tBillId.values().forEach(mfttechnicsIds::addAll);
        String algoKey = OrderUnTransmitValidator.class.getName() + "#checkMfttechnics";
        String selects = "id,oprentryentity.oprstatus";
        QFilter[] qf = {new QFilter("id", "in", mfttechnicsIds)};
        Map<Long, String> id_oprstatusMap = new HashMap<>(6);
        // A plan with no operation in D, E, F or G never gets a key. Its lookup below then returns
        // null, and StringUtils.equals is false for it.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "om_mfttechnics", selects, qf, null)) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                Long id = next.getLong("id");
                String oprstatus = next.getString("oprentryentity.oprstatus");
                // Each operation entry gives its own row; only a released, started, finished or
                // closed status is kept, so a later row of the same plan cannot hide it.
                if (StringUtils.equals("D", oprstatus) || StringUtils.equals("E", oprstatus) || StringUtils.equals("F", oprstatus) || StringUtils.equals("G", oprstatus))
                    id_oprstatusMap.put(id, oprstatus);
            }
        }

        // Every entry of the bill is visited, but only entries traced above have a key. So when
        // operateOption is set, rows it does not list are skipped.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            DynamicObjectCollection entries = obj.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : entries) {
                long entryId = entry.getLong("id");
                int seq = entry.getInt("seq");
                Set<Object> tBillIds = entryId_tBillId.get(entryId);
                if (tBillIds == null) continue;
                for (Object tBillId : tBillIds) {
                    // Example: entry seq 3 is traced to plan 1001, whose operations are A and E.
                    // That gives 1001 -> E, so one message for row 3 is added. A second blocked
                    // plan on the same entry adds a second message.
                    String oprStatus = id_oprstatusMap.get(tBillId);
                    if (StringUtils.equals("D", oprStatus) || StringUtils.equals("E", oprStatus) || StringUtils.equals("F", oprStatus) || StringUtils.equals("G", oprStatus)) {
                        String msg = String.format(ResManager.loadKDString("第%s行分录反下达失败，原因：工序计划的工序状态不能存在下达、开工、完工、关闭状态。", "OrderUnTransmitValidator_0", "mmc-om-opplugin", new Object[0]), seq);
                        addErrorMessage(dataEntity, msg);
                    }
                }
            }
        }
    }


    //已产生下游采购申请单/采购订单-禁止反下达
    private void checkPurBill(ExtendedDataEntity[] dataEntities) {
        Set<Long> entryIdSet = new HashSet<>(6);
        //收集需要反下达的分录ID
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            String billNo = obj.getString("billno");
            // Entries are gathered the same way as in checkMfttechnics: the rows listed in
            // operateOption for this bill, or else all tree entries.
            String operateOptionStr = this.getOption().getVariableValue("operateOption");
            long[] entryIds = null;
            if (StringUtils.isNotEmpty(operateOptionStr)) {
                List<String> billSelectRowIds = OMBillUtil.getBillSelectRowInfo(operateOptionStr, billNo);
                entryIds = billSelectRowIds.stream().mapToLong(Long::valueOf).toArray();
            } else {
                DynamicObjectCollection entryColl = obj.getDynamicObjectCollection("treeentryentity");
                entryIds = entryColl.stream().mapToLong(a -> a.getLong("id")).toArray();
            }

            if (entryIds != null)
                for (long entryId : entryIds) {
                    entryIdSet.add(entryId);
                }
        }

        long[] sEntryIds = entryIdSet.stream().mapToLong(Long::valueOf).toArray();
        List<String> targetEntitys = new ArrayList<>(2);
        targetEntitys.add("pm_purapplybill");
        targetEntitys.add("pm_purorderbill");
        // Both target bill types are traced in one call. An entry gets a key if it has at least
        // one downstream bill of either type.
        Map<Object, Set<Object>> entryId_tBillId = BotpTrackerHelper.trackDown("om_mftorder", "treeentryentity", targetEntitys, ArrayUtils.toObject(sEntryIds));

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            DynamicObjectCollection entries = obj.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : entries) {
                long entryId = entry.getLong("id");
                int seq = entry.getInt("seq");
                // Any downstream purchase requisition or purchase order makes the entry fail,
                // whatever its count or status. Each such entry gets exactly one message, named by
                // its seq.
                if (entryId_tBillId.containsKey(entryId)) {
                    String msg = String.format(ResManager.loadKDString("第%s行分录反下达失败，原因：已产生下游采购申请单/采购订单。", "OrderUnTransmitValidator_1", "mmc-om-opplugin", new Object[0]), seq);
                    addErrorMessage(dataEntity, msg);
                }
            }
        }
    }
}
