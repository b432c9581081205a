// Stand-in of the host platform: runs an operation through the pipeline.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Operations;

public class OperationServiceHelper {
	public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
		return Operations.execute(operationKey, entityNumber, ids, option);
	}

	public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
		return Operations.execute(operationKey, entityNumber, dataEntities, option);
	}
}
