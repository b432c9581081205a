package kd.mmc.om.common.processreport;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Checks of process reports (om_processreport).
 */
public class ProcessReportUtil {

	/**
	 * @return messages for the report rows whose order row is in a business state that forbids the operation
	 */
	public static List<String> mftOrderBizStatus(DynamicObject report, String entity) {
		throw new UnsupportedOperationException("issue 10: ProcessReportUtil.mftOrderBizStatus");
	}
}
