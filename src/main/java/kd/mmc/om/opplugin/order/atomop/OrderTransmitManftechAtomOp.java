/*
 * In endOperationTransaction, gathers the selected entries of outsourcing work orders whose
 * transaction type has isreleasetechnis set. It traces their downstream om_mfttechnics bills
 * through BotpTrackerHelper.trackDown and runs donothing_release on those bills. Between tracing
 * and release, it queries each traced bill's operation entries, plus the order bill number and
 * entry seq each bill came from. The entry ids go into the sub-operation's option as a JSON array.
 * The number/seq pairs are used to reword any failure message, which is added to this plugin's
 * result at Error level under the plan's id.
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
 * 下达关联的委外工序计划
 *
 */
public class OrderTransmitManftechAtomOp extends AbstractOperationServicePlugIn {

    /**
     * Key of the operation run on the traced plans. The other constants name the entities and
     * entry used for tracing and querying.
     */
    public static final String DONOTHING_RELEASE = "donothing_release";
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
     * 委外工单关联下推的工序计划 - 工序计划批量下达
     * @param e
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // 收集需下达工序计划的委外工单分录id
        DynamicObject[] dataEntities = e.getDataEntities();
        // A set, so an entry id is traced only once even if it is met twice.
        Set<Long> entryIdSet = new HashSet<>(6);
        // The operateOption variable carries the selected rows. OMBillUtil.getBillSelectRowInfo
        // returns, for one bill number, entry ids held as strings.
        String operateOptionStr = getOption().getVariableValue("operateOption");
        for (DynamicObject dataEntity : dataEntities) {
            List<String> selectEntryIDs = OMBillUtil.getBillSelectRowInfo(operateOptionStr,
                dataEntity.getString("billno"));
            if (dataEntity.getBoolean("transactiontype.isreleasetechnis")){
                // 事务类型启用下达工序计划时，只取选中的分录
                DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection(TREEENTRYENTITY);
                for (DynamicObject entry : entrys) {
                    // Ids are compared in string form. An entry missing from the selection list is
                    // skipped, and an order without the flag contributes no entries at all.
                    if (!selectEntryIDs.contains(entry.getString("id"))){
                        continue;
                    }
                    entryIdSet.add(entry.getLong("id"));
                }
            }
        }
        // When no entry qualifies, nothing is traced, queried or released.
        if (!entryIdSet.isEmpty()) {
            // 追溯下游单据
            Map<Object, Set<Object>> entryId_tBillIdMap = BotpTrackerHelper.trackDown(
                OM_MFTORDER, TREEENTRYENTITY, OM_MFTTECHNICS, entryIdSet.toArray(new Long[0]));
            Set<Object> techIds = new HashSet<>(6);

            for (Map.Entry<Object, Set<Object>> entryId_tBillIds : entryId_tBillIdMap.entrySet()) {
                Set<Object> tBillIds = entryId_tBillIds.getValue();
                techIds.addAll(tBillIds);
            }

            String algoKey = "kd.mmc.om.opplugin.order.atomop.OrderTransmitManftechAtomOp.endOperationTransaction";
            String sels = "id,oprentryentity.id,oprentryentity.seq,mftentryseq.headbillno,mftentryseq.entryseq";
            QFilter[] qf = new QFilter[] { new QFilter("id", "in", techIds) };
            List<Long> opEntryIdLs = new ArrayList<>(6);
            Map<Object, String> opId_mftOrderNoSeq = new HashMap<>(6);

            // Each row is one operation entry of a plan. A plan with three operation entries adds
            // three ids to opEntryIdLs, while its key in opId_mftOrderNoSeq keeps the value from
            // the last row read.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, OM_MFTTECHNICS, sels, qf, null)) {
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    Long opEntryId = next.getLong("oprentryentity.id");
                    opEntryIdLs.add(opEntryId);

                    Long opId = next.getLong("id");
                    String mftOrderBillNo = next.getString("mftentryseq.headbillno");
                    String mftOrderEntrySeq = next.getString("mftentryseq.entryseq");
                    // Example: bill number "WO-001" and entry seq "2" are stored as "WO-001@2" and
                    // split back into those two parts when an error is reported.
                    opId_mftOrderNoSeq.put(opId, mftOrderBillNo + "@" + mftOrderEntrySeq);
                }
            }

            // option参数
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("orderBillType", "om_mftorder");
            operateOption.setVariableValue("stockBillType", "om_mftstock");
            operateOption.setVariableValue("operateOption", JSON.toJSONString(opEntryIdLs));
            // The plan ids from trackDown serve as the primary key values of the bills to release.
            OperationResult operationResult = OperationServiceHelper.executeOperate(DONOTHING_RELEASE, OM_MFTTECHNICS,
                techIds.toArray(),operateOption);
            // Only a failed result is examined. A successful release adds nothing to this plugin's
            // result.
            if (!operationResult.isSuccess()){
                List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
                for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                    String title = iOperateInfo.getTitle();
                    String message = iOperateInfo.getMessage();
                    Object pkValue = iOperateInfo.getPkValue();

                    // Looks up the number/seq pair by the failed item's primary key. When nothing
                    // is found, the bill number and seq in the message stay empty strings.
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
                    // sub-operation's own message as arguments 1, 2 and 3.
                    String msg = String.format(ResManager.loadKDString(
                        "自动下达工序计划失败，委外工单%1$s的第%2$s分录对应的工序计划为：%3$s。"
                        , "OrderTransmitManftechAtomOp_0", "mmc-om-opplugin", new Object[0])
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
