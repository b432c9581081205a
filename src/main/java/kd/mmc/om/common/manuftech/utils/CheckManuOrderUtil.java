package kd.mmc.om.common.manuftech.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Checks of the order row that a process plan belongs to.
 */
public class CheckManuOrderUtil {

	/**
	 * @return the message of why the order row's state forbids the operation; empty when allowed
	 */
	public static StringBuffer checkManuOrderEntryStatus(String checkType, String billNo, String operationName,
			Object orderEntryId) {
		StringBuffer error = new StringBuffer();
		// Other check types, and a missing order row, are always allowed and give an empty buffer.
		if (!"checkBizStatus".equals(checkType) || orderEntryId == null) {
			return error;
		}
		DynamicObject order = BusinessDataServiceHelper.loadSingle("om_mftorder", "billno,treeentryentity.seq,treeentryentity.bizstatus",
				new QFilter[] { new QFilter("treeentryentity.id", "=", orderEntryId) });
		// No order holds the row, so there is nothing to report.
		if (order == null) {
			return error;
		}
		// The loaded order holds all its rows. The row asked about is matched by id as text, which
		// works whether the id arrives as a Long or a String.
		for (DynamicObject row : order.getDynamicObjectCollection("treeentryentity")) {
			// 业务状态B：关闭
			if (orderEntryId.toString().equals(row.getPkValue().toString()) && "B".equals(row.getString("bizstatus"))) {
				error.append(String.format(ResManager.loadKDString("[%1$s]对应的工单[%2$s]第%3$s行已关闭，不允许%4$s。",
						"CheckManuOrderUtil_0", "mmc-om-common", new Object[0]), billNo, order.getString("billno"),
						row.getString("seq"), operationName));
			}
		}
		return error;
	}
}
