/*
 * Runs the createmanftech operation on outsourcing work orders after the main operation's
 * transaction, but only on orders whose transaction type has both isprocedure and isgentechnis
 * equal to "1". getGentechnisTransactiontypeIds collects the orders' transaction type ids and asks
 * mpdm_transactproduct which of them carry both flags. afterExecuteOperationTransaction keeps the
 * matching orders and passes them, with the current operateOption, to the sub-operation. Errors
 * from that sub-operation are copied into this plugin's own result.
 */
package kd.mmc.om.opplugin.order.atomop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * <p>委外工单：事务类型启用委外工序且生成工艺的委外工单，执行createmanftech操作
 * <p>执行失败的信息汇总到当前操作结果中
 *
 */
public class OrderCreateManftechAtomOp extends AbstractOperationServicePlugIn {

	/**
	 * Adds the entry id and seq and the two transaction type flags to the fields loaded for the
	 * data entities.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("treeentryentity.id");
        e.getFieldKeys().add("treeentryentity.seq");
        e.getFieldKeys().add("transactiontype.isprocedure");
        e.getFieldKeys().add("transactiontype.isgentechnis");
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();

		//筛选出事务类型启用了委外工序及生成工艺的委外工单
		Set<Long> gentechnisTransactiontypeIds = getGentechnisTransactiontypeIds(dataEntities);
		// The order of the input is kept. Example: orders with transaction types 10, 11 and 10,
		// where the query returns only 10, yield the first and third orders.
		DynamicObject[] dynamicObjects = Arrays.stream(dataEntities)
				.filter(a -> gentechnisTransactiontypeIds.contains(a.getLong("transactiontype.id")))
				.toArray(DynamicObject[]::new);
		// When no order qualifies, no sub-operation is called and the result is left untouched.
		if (dynamicObjects.length > 0) {
			OperationResult operationResult = OperationServiceHelper.executeOperate(
					"createmanftech", "om_mftorder",
					dynamicObjects, operateOption);
			// Each error or validation message from createmanftech is rebuilt as an Error-level
			// entry with the same title, message and primary key.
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

	/**查询启用了委外工序及生成工艺的事务类型id*/
	private Set<Long> getGentechnisTransactiontypeIds(DynamicObject[] dataEntities) {
		Set<Long> transactiontypeIds = new HashSet<>(dataEntities.length);
		// Duplicate transaction type ids collapse in the set, so the IN filter lists each one
		// once.
		Set<Long> ids = new HashSet<Long>(dataEntities.length);
		for (DynamicObject dataEntitiy : dataEntities) {
			ids.add(dataEntitiy.getLong("transactiontype.id"));
		}
		// All three filters apply together: the id must be in the collected set, and both flags
		// must equal "1".
		List<QFilter> qFilters = new ArrayList<>(3);
		qFilters.add(new QFilter("id", "in", ids));
		qFilters.add(new QFilter("isprocedure", "=", "1"));
		qFilters.add(new QFilter("isgentechnis", "=", "1"));
		// Try-with-resources closes the DataSet even if iteration throws. An empty result gives an
		// empty set, which filters out every order.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(
				"getGentechnisTransactiontypeIds",
				"mpdm_transactproduct",
				"id",
				qFilters.toArray(new QFilter[]{}),
				null)) {
			for (Row row : dataSet) {
				transactiontypeIds.add(row.getLong("id"));
			}
		}

		return transactiontypeIds;
	}
}
