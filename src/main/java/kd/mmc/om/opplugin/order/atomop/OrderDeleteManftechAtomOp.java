/*
 * On delete of outsourcing work orders, checks each order's entries against the om_mfttechnics
 * records linked through mftentryseq. An order with any record in billstatus "C" produces an error
 * code. For every other order, the records not in status "C" are deleted. After all orders are
 * processed, an error code, if any, is thrown as a KDBizException, so the failure surfaces after
 * deletion has already been requested for the unblocked orders.
 */
package kd.mmc.om.opplugin.order.atomop;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 委外管理 - 委外工单 - 删除
 * 存在已审核的委外工序计划时报错，否则删除对应的未审核委外工序计划
 *
 */
public class OrderDeleteManftechAtomOp extends AbstractOperationServicePlugIn {

	/**
	 * 删除操作时处理委外工单对应的委外工序计划
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		DynamicObject[] objs = e.getDataEntities();

		// An empty batch returns at once, and the operateKey option is never read.
		if (objs.length == 0) {
			return;
		}

		// Only the operateKey "delete" triggers the check and cleanup. Any other key falls through
		// to default and does nothing.
		String option = this.getOption().getVariableValue("operateKey");

		switch (option) {
			case "delete":
				ErrorCode ec = deleteMftOrderTechnicsBill(objs);
				if (ec != null) {
					throw new KDBizException(ec);
				}
				break;
            default:
                break;
        }
	}

	/**
	 * Every order is visited. A later blocked order overwrites ec, so the thrown message names the
	 * last blocked one: if orders A and B are both blocked, B's bill number is reported. Returns
	 * null when no order is blocked.
	 */
	private ErrorCode deleteMftOrderTechnicsBill(DynamicObject[] orders) {
		ErrorCode ec = null;

		for (int i = 0; i < orders.length; i++) {
			DynamicObject orderObj = orders[i];
			DynamicObjectCollection orderentrys = orderObj.getDynamicObjectCollection("treeentryentity");

			List<Object> ids = new ArrayList<Object>();

			for (DynamicObject orderentry : orderentrys) {
				ids.add(orderentry.getPkValue());
			}

			// Matches plans whose mftentryseq is one of this order's entry primary keys. The
			// message below treats billstatus "C" as audited.
			QFilter filter = new QFilter("mftentryseq", "in", ids);
			QFilter statusFilter = new QFilter("billstatus", "=", "C");

			boolean isExist = QueryServiceHelper.exists("om_mfttechnics", new QFilter[] { filter, statusFilter });
			if (isExist) {
				ec = new ErrorCode("billstatus", String.format(
						ResManager.loadKDString("委外工单“%s”存在已审核的委外工序计划。", "OrderDeleteManftechAtomOp_0", "mmc-om-opplugin", new Object[0]),
						orderObj.getString("billno")
					));
			} else {
				 deleteMftOrderTechnicsBill(orderObj);
			}
		}

		return ec;
	}

	/**
	 * 删除的委外工单对应的委外工序计划(非审核的)
	 * @param orderObj
	 */
	private void deleteMftOrderTechnicsBill(DynamicObject orderObj) {
		// Uses the same entry-id filter as the check, but with billstatus "!=" "C", so plans in
		// status "C" are never removed here.
		DynamicObjectCollection orderentrys = orderObj.getDynamicObjectCollection("treeentryentity");

		List<Object> ids = new ArrayList<Object>();

		for (DynamicObject orderentry : orderentrys) {
			ids.add(orderentry.getPkValue());
		}

		QFilter filter = new QFilter("mftentryseq", "in", ids);
		QFilter statusFilter = new QFilter("billstatus", "!=", "C");
		DeleteServiceHelper.delete("om_mfttechnics", new QFilter[] { filter, statusFilter});
	}

}
