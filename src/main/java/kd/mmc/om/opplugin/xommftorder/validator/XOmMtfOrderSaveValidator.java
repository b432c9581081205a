/*
 * Blocks saving when an entry row of change type "B", on a bill not in status "C", has both source
 * row id and source row seq blank. These are the rows the save operation could not resolve. Each
 * such row adds its own error to its bill, so one bill can report several rows.
 */
package kd.mmc.om.opplugin.xommftorder.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * 生产工单变更单 保存校验：
 * 生产工单变更类型为“修改”时，“生产工单行号”与“生产工单行内码”至少有一项不为空
 */
public class XOmMtfOrderSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject xMftOrderBill = this.dataEntities[i].getDataEntity();
			
			// 已执行的单据，不做校验
			if (checkDataExecuted(xMftOrderBill)) {
				// Executed bills are skipped here just as the save operation skips them.
				continue;
			}
			
			DynamicObjectCollection entryCol = xMftOrderBill.getDynamicObjectCollection("treeentryentity");	
			for (int j = 0; j < entryCol.size(); j++) {
				DynamicObject xMftOrderEntry = entryCol.get(j);
				// 生产工单变更类型
				String changeType = xMftOrderEntry.getString("changetype");
				// 生产工单行号
				String srcbillentryseq = xMftOrderEntry.getString("srcbillentryseq");
				// 生产工单行内码
				String srcbillentryid = xMftOrderEntry.getString("srcbillentryid");
				
				if (StringUtils.equals("B", changeType)) {	// 变更变更类型 ：修改
					if (StringUtils.isBlank(srcbillentryid) && StringUtils.isBlank(srcbillentryseq)) {
						// j + 1 gives the one-based row number shown to the user, so a failure at
						// index 2 reports row 3.
						addErrorMessage(this.dataEntities[i],
								String.format(ResManager.loadKDString("第%s行工单变更方式为修改时，生产工单行号与生产工单行内码至少需一项不为空。",
										"XOmMtfOrderSaveValidator_0","mmc-om-opplugin")
										, j + 1));
					}
				}
			}
		}
	}

	// 已执行的单据，不做校验
	private boolean checkDataExecuted(DynamicObject xMftOrderChangeBill) {
		return xMftOrderChangeBill.getString("billstatus").equals("C");
	}

}
