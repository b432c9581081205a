/*
 * Before un-audit, sends the order entry ids of all selected bills in one call to the remote
 * purchase service "unAuditAndDeletePurModuleList" for pur_modulelist records. If that service
 * reports failure, error messages are attached per bill using the id list and message it returns.
 * When it succeeds, no bill gets an error.
 */
package kd.mmc.om.opplugin.stock.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.DispatchServiceHelper;

public class OmStockUnAuditValidator extends AbstractValidator {

	@Override
	public void validate() {
		// One id per selected bill, in bill order; bills sharing an order entry add the id more
		// than once.
		List<String> orderEntryIds = new ArrayList<>(16);
		for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
			DynamicObject stock = dataEntity.getDataEntity();
			orderEntryIds.add(stock.getString("orderentryid.id"));
		}
		Map<String, Object> param = new HashMap<>();
		param.put("ids", orderEntryIds);
		param.put("entityName", "pur_modulelist");
		Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("scm", "pur",
				"IBillGenericService", "unAuditAndDeletePurModuleList", new Object[] { param });
		// The service result must carry a Boolean "success"; "ids" and "message" are read only on
		// failure.
		boolean isSuccess = (Boolean) result.get("success");
		if (!isSuccess) {
			orderEntryIds = (List<String>) result.get("ids");
			String message = (String) result.get("message");
			for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
				DynamicObject stock = dataEntity.getDataEntity();
				String orderentryid = stock.getString("orderentryid.id");
				// A null returned id list flags every bill; otherwise only bills whose order entry
				// id is absent from that list get the error, e.g. returned ids [7] with bills on 7
				// and 9 flags only the bill on 9.
				if (orderEntryIds == null || !orderEntryIds.contains(orderentryid)) {
					String msg = String.format(
							ResManager.loadKDString("反审核失败，存在关联的协同组件清单，%1$s", "OmStockUnAuditValidator_0",
									"mmc-om-opplugin", new Object[0]),
							message);
					this.addErrorMessage(dataEntity, msg);
				}
			}
		}
	}
}
