package kd.mmc.om.common.processreport;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.mmc.om.common.manuftech.utils.CheckManuOrderUtil;

/**
 * Checks of process reports (om_processreport).
 */
public class ProcessReportUtil {

	/**
	 * @return messages for the report rows whose order row is in a business state that forbids the operation
	 */
	public static List<String> mftOrderBizStatus(DynamicObject report, String entity) {
		List<String> messages = new ArrayList<>();
		for (DynamicObject row : report.getDynamicObjectCollection("sumentry")) {
			DynamicObject orderEntry = row.getDynamicObject("manufactureentryid");
			// Report rows with no order row are not checked.
			if (orderEntry == null) {
				continue;
			}
			// The check runs row by row, so two report rows on the same closed order row give two
			// messages, both naming the report's bill number.
			StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkBizStatus", report.getString("billno"),
					ResManager.loadKDString("操作", "ProcessReportUtil_0", "mmc-om-common", new Object[0]), orderEntry.getPkValue());
			if (error.length() > 0) {
				messages.add(error.toString());
			}
		}
		return messages;
	}
}
