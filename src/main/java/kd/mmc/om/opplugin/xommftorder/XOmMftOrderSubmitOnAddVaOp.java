/*
 * Validator for change bills that checks each entry against its source row in om_mftorder and
 * against its own quantities. For every bill, validate runs the source-row status check and the
 * report-quantity check on every operation key, and on submit it also compares the base quantity
 * with the sum of the inbound quantities. After the per-bill loop, validateBaseQty runs once over
 * all bills for submit and audit. Checks collect 1-based row numbers or report directly through
 * addErrorMessage, so one bill can receive several messages instead of stopping at the first
 * failure.
 */
package kd.mmc.om.opplugin.xommftorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 委外工单变更单提交校验插件
 */
public class XOmMftOrderSubmitOnAddVaOp extends AbstractValidator {
    @Override
    public void validate() {
        for (int i = 0; i < dataEntities.length; i++) {
            List<Integer> commonCheckList = new ArrayList<>();
            DynamicObject xMftorderchange = dataEntities[i].getDataEntity();
            DynamicObjectCollection xMftEntry = xMftorderchange.getDynamicObjectCollection("treeentryentity");
            //校验委外工单行状态
            commonValidate(xMftEntry, commonCheckList);
			// Runs for every operation key, not only submit, and reports straight into the same
			// bill's errors.
			validateRPTQty(dataEntities[i]);
            if (!commonCheckList.isEmpty()) {
                // One message per flagged row, e.g. rows [2, 5] produce two separate errors.
                for (Integer rowNo : commonCheckList) {
                    this.addErrorMessage(dataEntities[i],
                        String.format(ResManager.loadKDString("\u59d4\u5916\u5de5\u5355\u53d8\u66f4\u5355\u7b2c%s\u6761\u5206\u5f55\u5bf9\u5e94\u7684\u59d4\u5916\u5de5\u5355\u884c\uff0c\u884c\u72b6\u6001\u9700\u6ee1\u8db3\u4ee5\u4e0b\u6761\u4ef6\uff1a\u8ba1\u5212\u72b6\u6001\u4e3a\u8ba1\u5212\u786e\u8ba4\u6216\u4e0b\u8fbe\uff1b\u4efb\u52a1\u72b6\u6001\u4e0d\u4e3a\u5b8c\u5de5\uff1b\u4e1a\u52a1\u72b6\u6001\u4e3a\u6b63\u5e38\u3002",
                            "XOmMftOrderSubmitOnAddVaOp_4", "mmc-om-opplugin", new Object[0]), rowNo));
                }
            }
            //委外工单变更单提交前校验
            //校验基本数量不小于入库基本数量合计
            if ("submit".equals(getOperateKey())) {
                // Only on submit: a row fails when its base quantity is below the sum of its five
                // inbound quantities.
                List<Integer> submitCheckList = new ArrayList<>();
                submitValidate(xMftEntry, submitCheckList);
                for (int k = 0; k < submitCheckList.size(); k++) {
                    this.addErrorMessage(dataEntities[i],
                        String.format(ResManager
                            .loadKDString("\u63d0\u4ea4\u5931\u8d25\uff0c\u5931\u8d25\u539f\u56e0\uff1a\u59d4\u5916\u5de5\u5355\u53d8\u66f4\u5355\u7b2c%s\u884c\uff0c\u8f93\u5165\u7684\u57fa\u672c\u6570\u91cf\u5c0f\u4e8e\u5165\u5e93\u57fa\u672c\u6570\u91cf\u5408\u8ba1\u3002",
                                "XOmMftOrderSubmitOnAddVaOp_1", "mmc-om-opplugin", new Object[0]), submitCheckList.get(k)));
                }
            }

        }
        // Runs after the per-bill loop and scans all bills again; submit and audit both compare
        // baseqty with purpushqty, and any other key skips it.
        switch (getOperateKey()) {
            case "submit":
                validateBaseQty();
                break;
            case "audit":
                validateBaseQty();
                break;
            default:
                break;
        }
    }

    private void validateBaseQty() {
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject xMftorderchange = extendedDataEntity.getDataEntity();
            DynamicObjectCollection xMftEntry = xMftorderchange.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : xMftEntry) {
                BigDecimal baseqty = entry.getBigDecimal("baseqty");
                BigDecimal purpushqty = entry.getBigDecimal("purpushqty");
                // Equal values pass; e.g. baseqty 10 against purpushqty 12 fails, and the message
                // uses the row's seq field, not its list position, together with the current
                // operation name.
                if (baseqty.compareTo(purpushqty) < 0) {
                    String msg = String.format(ResManager.loadKDString("\u7b2c%1$s\u884c\u57fa\u672c\u6570\u91cf\u5c0f\u4e8e\u4e0b\u63a8\u91c7\u8d2d\u57fa\u672c\u6570\u91cf\uff0c%2$s\u672a\u6210\u529f\u3002",
                        "XOmMftOrderSubmitOnAddVaOp_7", "mmc-om-opplugin", new Object[0]), entry.get("seq"),
                        getOperationName());
                    this.addErrorMessage(extendedDataEntity, msg);
                }
            }
        }
    }

    /**
     * 方法描述:校验委外工单行状态
     *
     * @param entry 分录
     * @param rowList   行号
     * @return : void
     */
    private void commonValidate(DynamicObjectCollection entry, List<Integer> rowList) {
        // A row is flagged when its source entry id is set but no om_mftorder entry with that id
        // has planstatus B or C, taskstatus other than C and bizstatus A.
        int entrycount = entry.getRowCount();
        //校验委外工单计划状态
        for (int i = 0; i < entrycount; i++) {
            DynamicObject entryRow = entry.get(i);
            Object srcBillEntryId = entryRow.get("srcbillentryid");
            if (!StringUtils.isBlank(srcBillEntryId)) {
                // The id is parsed from its string form, so the stored value must be numeric.
                QFilter filter = new QFilter("treeentryentity.id", "=", Long.valueOf(srcBillEntryId.toString()));
                filter.and(new QFilter("treeentryentity.planstatus", "in", new String[] {"B", "C"}));
                filter.and(new QFilter("treeentryentity.taskstatus", "!=", "C"));
                filter.and(new QFilter("treeentryentity.bizstatus", "=", "A"));
                boolean exists = QueryServiceHelper.exists("om_mftorder", new QFilter[] {filter});
                // exists is false both when the source row is missing and when its statuses fail
                // the filter, so both cases are flagged.
                if (!exists) {
                    rowList.add(i + 1);
                }
            }
        }
    }

    /**
     * 方法描述:提交时校验分录信息
     *
     * @param entry 分录
     * @param rowList   行号
     * @return : void
     */
    private void submitValidate(DynamicObjectCollection entry, List<Integer> rowList) {
        // Each row adds quainwaqty, unquainwaqty, scrinwaqty, repinwaqty and waitcheckqty.
        int entrycount = entry.getRowCount();
        for (int i = 0; i < entrycount; i++) {
            DynamicObject entryrow = entry.get(i);
            BigDecimal quainwaqty = (BigDecimal)entryrow.get("quainwaqty");
            BigDecimal unquainwaqty = (BigDecimal)entryrow.get("unquainwaqty");
            BigDecimal scrinwaqty = (BigDecimal)entryrow.get("scrinwaqty");
            BigDecimal repinwaqty = (BigDecimal)entryrow.get("repinwaqty");
            BigDecimal waitcheckqty = (BigDecimal)entryrow.get("waitcheckqty");
            // The quantities are read without null checks, so a null one makes add throw. Example:
            // 4+1+0+2+3 = 10, so a baseqty of 9 flags the row and 10 passes.
            BigDecimal suminwaqty = quainwaqty.add(unquainwaqty).add(scrinwaqty).add(repinwaqty).add(waitcheckqty);
            BigDecimal baseqty = (BigDecimal)entryrow.get("baseqty");
            if (baseqty.compareTo(suminwaqty) < 0) {
                rowList.add(i + 1);
            }
        }
    }
	/**
     * 方法描述:汇报上限数量不能小于汇报数量校验
     *
     * @param extendedDataEntity 委外工单变更单
     * @return : void
     */
	private void validateRPTQty(ExtendedDataEntity extendedDataEntity) {
        // Only rows with isconreportqty set are checked. The limit repmaxqty must be at least
        // rptqty, e.g. 8 against 10 is rejected and 10 against 10 passes. Rows are numbered as
        // position plus one.
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("treeentryentity");
        for (int i = 0; i < entry.size(); i++) {
            DynamicObject entryrow = entry.get(i);
            BigDecimal rptqty = entryrow.getBigDecimal("rptqty");
            BigDecimal rptmaxqty = entryrow.getBigDecimal("repmaxqty");
            boolean isconreportqty = entryrow.getBoolean("isconreportqty");
            if (isconreportqty) {
            	if (rptmaxqty.compareTo(rptqty) < 0) {
            		this.addErrorMessage(extendedDataEntity, String.format(
            				ResManager.loadKDString("\u7b2c%s\u884c\u6c47\u62a5\u4e0a\u9650\u6570\u91cf\u5e94\u5927\u4e8e\u7b49\u4e8e\u4e0b\u63a8\u6c47\u62a5\u6570\u91cf\u3002",
                                    "XOmMftOrderSubmitOnAddVaOp_3", "mmc-om-opplugin", new Object[0]), i+1));
            	}
            }
        }
    }

}
