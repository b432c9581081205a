// Stand-in of the host platform: stores records directly, or through the save operation.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Operations;
import kd.bos.host.Store;

public class SaveServiceHelper {
	public static Object[] save(DynamicObject[] dataEntities) {
		Object[] ids = new Object[dataEntities.length];
		for (int i = 0; i < dataEntities.length; i++) {
			Store.get().save(dataEntities[i]);
			ids[i] = dataEntities[i].getPkValue();
		}
		return ids;
	}

	public static void update(DynamicObject[] dataEntities) {
		save(dataEntities);
	}

	public static void update(DynamicObject dataEntity) {
		save(new DynamicObject[] { dataEntity });
	}

	public static OperationResult saveOperate(String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
		return Operations.execute("save", entityNumber, dataEntities, option);
	}
}
