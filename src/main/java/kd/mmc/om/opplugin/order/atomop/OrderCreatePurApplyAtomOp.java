/*
 * Runs the createpurapply operation on outsourcing work orders whose transaction type has
 * isautocreat set, after the main operation's transaction. The qualifying orders are passed to the
 * sub-operation with the current operateOption. Each error or validation message it returns is
 * copied into this plugin's own operation result as an Error-level entry, keeping its title,
 * message and primary key.
 */
package kd.mmc.om.opplugin.order.atomop;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 委外工单 - 事务类型启用自动创建时，执行生成委外采购申请操作
 */
public class OrderCreatePurApplyAtomOp extends AbstractOperationServicePlugIn {

    /**
     * Adds the transaction type reference and its fields to the loaded entities, including the
     * isautocreat flag that the filter below reads.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("treeentryentity.id");
        e.getFieldKeys().add("treeentryentity.seq");
        e.getFieldKeys().add("transactiontype");
        e.getFieldKeys().add("transactiontype.id");
        e.getFieldKeys().add("transactiontype.isautocreat");
        e.getFieldKeys().add("transactiontype.outconversionrule.id");
    }

    /**
     * The body is empty, so nothing runs at the end of the transaction. All the work is done in
     * afterExecuteOperationTransaction.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Orders keep their input order. An order whose transaction type lacks isautocreat is
        // skipped.
        DynamicObject[] dynamicObjects = Arrays.stream(dataEntities)
                .filter(a -> a.getBoolean("transactiontype.isautocreat"))
                .toArray(DynamicObject[]::new);
        // When no order qualifies, no sub-operation runs and the result stays as it was.
        if (dynamicObjects.length > 0) {
            OperationResult operationResult = OperationServiceHelper.executeOperate(
                    "createpurapply", "om_mftorder",
                    dynamicObjects, operateOption);
            // Only a failed result is examined, so a successful createpurapply adds nothing here.
            if (!operationResult.isSuccess()){
                List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
                for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                    String title = iOperateInfo.getTitle();
                    String message = iOperateInfo.getMessage();
                    Object pkValue = iOperateInfo.getPkValue();

                    OperateErrorInfo errorInfo = new OperateErrorInfo();
                    errorInfo.setTitle(title);
                    errorInfo.setMessage(message);
                    errorInfo.setLevel(ErrorLevel.Error);
                    errorInfo.setPkValue(pkValue);
                    this.operationResult.addErrorInfo(errorInfo);
                }
            }
        }
    }
}
