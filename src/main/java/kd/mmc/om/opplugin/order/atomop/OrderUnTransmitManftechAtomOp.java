/*
 * In endOperationTransaction, collects the selected entries of outsourcing work orders whose
 * transaction type has isreleasetechnis set. It traces their downstream om_mfttechnics bills
 * through BotpTrackerHelper.trackDown and runs donothing_unconfirm on them. Before running, it
 * queries each traced bill's operation entries and the order bill number and entry seq linked to
 * it. The entry ids are passed to the sub-operation as a JSON array in its option. The number/seq
 * pairs rewrite each failure message, which is added to this plugin's result at Error level under
 * the plan's id.
 */
package kd.mmc.om.opplugin.order.atomop;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.om.common.botp.BotpTrackerHelper;
import kd.mmc.om.common.utils.OMBillUtil;

/**
 * 委外管理 - 委外工单
 * 关联的委外工序计划反执行至确认
 *
 */
public class OrderUnTransmitManftechAtomOp extends AbstractOperationServicePlugIn {

    /**
     * Key of the operation run on the traced plans. The other constants name the entities and
     * entry used for tracing and querying.
     */
    public static final String DONOTHING_UNCONFIRM = "donothing_unconfirm";
    public static final String OM_MFTTECHNICS = "om_mfttechnics";
    public static final String TREEENTRYENTITY = "treeentryentity";
    public static final String OM_MFTORDER = "om_mftorder";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the entry ids and the isreleasetechnis flag read in endOperationTransaction.
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("treeentryentity.id");
        e.getFieldKeys().add("treeentryentity.seq");
        e.getFieldKeys().add("transactiontype.isreleasetechnis");
    }

    /**
     * 委外工单关联下推的工序计划 - 工序计划批量反执行至确认
     * @param e
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // 收集需处理工序计划的委外工单分录id
        DynamicObject[] dataEntities = e.getDataEntities();
        // A set, so each entry id is traced only once.
        Set<Long> entryIdSet = new HashSet<>(6);
        // The operateOption variable holds the selected rows. OMBillUtil.getBillSelectRowInfo
        // gives, per bill number, the selected entry ids as strings.
        String operateOptionStr = getOption().getVariableValue("operateOption");
        for (DynamicObject dataEntity : dataEntities) {
            List<String> selectEntryIDs = OMBillUtil.getBillSelectRowInfo(operateOptionStr,
                dataEntity.getString("billno"));
            if (dataEntity.getBoolean("transactiontype.isreleasetechnis")){
                // 事务类型启用下达工序计划时，只取选中的分录
                DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection(TREEENTRYENTITY);
                for (DynamicObject entry : entrys) {
                    // The match is on the id's string form. Unselected entries are skipped, and an
                    // order without the flag adds nothing.
                    if (!selectEntryIDs.contains(entry.getString("id"))){
                        continue;
                    }
                    entryIdSet.add(entry.getLong("id"));
                }
            }
        }
        // With no qualifying entry, no tracing, query or sub-operation takes place.
        if (!entryIdSet.isEmpty()) {
            // 追溯下游单据
            Map<Object, Set<Object>> entryId_tBillIdMap = BotpTrackerHelper.trackDown(
                OM_MFTORDER, TREEENTRYENTITY, OM_MFTTECHNICS, entryIdSet.toArray(new Long[0]));
            Set<Object> techIds = new HashSet<>(6);

            for (Map.Entry<Object, Set<Object>> entryId_tBillIds : entryId_tBillIdMap.entrySet()) {
                Set<Object> tBillIds = entryId_tBillIds.getValue();
                techIds.addAll(tBillIds);
            }

            String algoKey = "kd.mmc.om.opplugin.order.atomop.OrderUnTransmitManftechAtomOp.endOperationTransaction";
            String sels = "id,oprentryentity.id,oprentryentity.seq,mftentryseq.headbillno,mftentryseq.entryseq";
            QFilter[] qf = new QFilter[] { new QFilter("id", "in", techIds) };
            List<Long> opEntryIdLs = new ArrayList<>(6);
            Map<Object, String> opId_mftOrderNoSeq = new HashMap<>(6);

            // One row per operation entry of a plan. Every operation entry id is collected, while
            // the plan's key in opId_mftOrderNoSeq holds the values of the last row read for it.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, OM_MFTTECHNICS, sels, qf, null)) {
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    Long opEntryId = next.getLong("oprentryentity.id");
                    opEntryIdLs.add(opEntryId);

                    Long opId = next.getLong("id");
                    String mftOrderBillNo = next.getString("mftentryseq.headbillno");
                    String mftOrderEntrySeq = next.getString("mftentryseq.entryseq");

                    // Example: bill number "WO-007" and entry seq "3" give "WO-007@3", which is
                    // split at "@" when a failure is reported.
                    opId_mftOrderNoSeq.put(opId, mftOrderBillNo + "@" + mftOrderEntrySeq);
                }
            }

            // option参数
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("orderBillType", "om_mftorder");
            operateOption.setVariableValue("stockBillType", "om_mftstock");
            operateOption.setVariableValue("operateOption", JSON.toJSONString(opEntryIdLs));
            // The traced plan ids are passed as the primary key values of the bills to process.
            OperationResult operationResult = OperationServiceHelper.executeOperate(
                DONOTHING_UNCONFIRM, OM_MFTTECHNICS, techIds.toArray(),operateOption);
            // A successful run adds nothing. Only a failed result is turned into errors here.
            if (!operationResult.isSuccess()){
                List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
                for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                    String title = iOperateInfo.getTitle();
                    String message = iOperateInfo.getMessage();
                    Object pkValue = iOperateInfo.getPkValue();

                    // Looks up the order number and seq by the failed item's primary key. If there
                    // is no match, both stay empty strings in the message.
                    String no_seq = opId_mftOrderNoSeq.get(pkValue);
                    String no = "";
                    String seq = "";
                    if (StringUtils.isNotEmpty(no_seq)){
                        String[] s = no_seq.split("@");
                        no = s[0];
                        seq = s[1];
                    }
                    OperateErrorInfo errorInfo = new OperateErrorInfo();
                    errorInfo.setTitle(title);
                    // The localized text takes the order number, the entry seq and the
                    // sub-operation's message as arguments 1, 2 and 3.
                    String msg = String.format(ResManager.loadKDString(
                        "自动反执行至确认工序计划失败，委外工单%1$s第%2$s分录对应的工序计划为：%3$s。"
                        , "OrderUnTransmitManftechAtomOp_0", "mmc-om-opplugin", new Object[0])
                        , no, seq, message);
                    errorInfo.setMessage(msg);
                    errorInfo.setLevel(ErrorLevel.Error);
                    errorInfo.setPkValue(pkValue);
                    this.operationResult.addErrorInfo(errorInfo);
                }
            }
        }
    }
}
