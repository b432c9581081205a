/*
 * On the audit of completion inbound bills (im_mdc_omcmplinbill), creates process report bills
 * (om_processreport) from the process plans of the related manufacturing orders. The flow runs
 * handleEvent, then handle, then autoPushAndSubmit. handleEvent loads the audited, non-charge-off
 * bills. handle picks the qualifying entries and finds their process plan bills. autoPushAndSubmit
 * pushes each plan through a BOTP rule and copies quantities from the inbound entry into the
 * generated reports. It fills actual standard hours through runFormula, then saves, submits and
 * audits the reports with options from createOperateOption. A failure at any step throws
 * KDBizException, which stops the remaining entries and plans.
 */
package kd.mmc.om.opplugin.manuftech.event;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.utils.MPDMCustFormulaFuntions;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.IDataEntityBase;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.formula.platform.engine.FormulaEngine;
import kd.bos.formula.platform.engine.RunFormulaException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.om.common.inbill.OmInBillHelper;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AutoCreateProcessReportEventService implements IEventServicePlugin {

    private static final Log logger = LogFactory.getLog(AutoCreateProcessReportEventService.class);

    /**
     * Conversion rule id passed to PushArgs.setRuleId; it picks which om_mfttechnics to
     * om_processreport rule the push uses.
     */
    private static final String BOTP_ID = "1229660370013037568";
    private static final String AUDIT = "audit";
    private static final String KEY_IM_MDC_OMCMPLINBILL = "im_mdc_omcmplinbill";
    private static final String KEY_OM_MFTORDER = "om_mftorder";
    private static final String KEY_OM_MFTTECHNICS = "om_mfttechnics";
    private static final String KEY_OM_PROCESSREPORT = "om_processreport";

    /**
     * 事件处理程序
     * @param evt 目标事件
     * @return Object
     */
    @Override
    public Object handleEvent(KDBizEvent evt) {
        // Events that are not entity events, or whose operation is not audit, fall through and
        // still return the event id.
        if (evt instanceof EntityEvent) {
            EntityEvent e = (EntityEvent)evt;
            List<String> businessKeys = e.getBusinesskeys();
            String operation = e.getOperation();// 获取业务实体的操作标识
            if (AUDIT.equals(operation)) {
                // Business keys arrive as strings; NumberUtils.toLong gives 0 for text it cannot
                // parse, and the set drops duplicate ids.
                Set<Long> billIds = businessKeys.stream().map(NumberUtils::toLong).collect(Collectors.toSet());
                QFilter ischargeoff = new QFilter("ischargeoff", "=", Boolean.FALSE);
                // The id set first goes through OmInBillHelper.filterOpmBill, and only bills among
                // its result that have ischargeoff false are loaded.
                QFilter[] idQf = new QFilter[] {new QFilter("id", "in", OmInBillHelper.filterOpmBill(billIds)),
                    ischargeoff};
                // Loads only the header and entry fields that handle and autoPushAndSubmit read
                // later.
                String selects = "id,modeltype,billentry.id,billentry.manubillid,billentry.qty,billentry.producttype,"
                    + "billentry.qualitystatus,billentry.baseqty,billentry.techid,billentry.oprentryid";
                // 获取审核通过的完工入库单
                DynamicObject[] omCmpInBills =
                    BusinessDataServiceHelper.load(KEY_IM_MDC_OMCMPLINBILL, selects, idQf);
                // An empty load, for example when every bill is a charge-off, skips all
                // processing.
                if (omCmpInBills.length > 0) {
                    // 自动推单操作、提交、审核
                    handle(omCmpInBills);
                }
            }
        }
        return evt.getEventId();
    }

    /**
     * 
     * 根据完工入库信息自动下达
     * @param omCmpInBills
     */
    private void handle(DynamicObject[] omCmpInBills) {
        // Gathers the order ids from every entry of every bill, so all orders are read in one
        // query rather than once per entry.
        Set<Long> mftOrderIdSet = new HashSet<>(16);// 需要下达工序报工单的生产订单ID集合
        for (DynamicObject omCmpInBill : omCmpInBills) {
            // 1.获取生产订单id
            mftOrderIdSet.addAll(omCmpInBill.getDynamicObjectCollection("billentry").stream()
                .map(entry -> entry.getLong("manubillid")).collect(Collectors.toSet()));
        }
        // Keyed by the id as a string so the lookup with getString("manubillid") below matches.
        Map<String, DynamicObject> mftOrderMap = new HashMap<>(16);
        if (!mftOrderIdSet.isEmpty()) {
            QFilter[] mftIdQf = new QFilter[] {new QFilter("id", "in", mftOrderIdSet)};
            // 根据生产订单id和工序计划作业类型，加载生产订单id+工序计划作业类型.是否工序
            StringBuilder sb = new StringBuilder();
            sb.append("id");
            sb.append(",transactiontype");
            sb.append(",transactiontype.transactiontype");
            sb.append(",transactiontype.isprocedure");
            DynamicObjectCollection mftOrderColl =
                QueryServiceHelper.query(KEY_OM_MFTORDER, sb.toString(), mftIdQf);
            for (DynamicObject mftOrder : mftOrderColl) {
                mftOrderMap.put(mftOrder.getString("id"), mftOrder);
            }
        }
        // Holds the list returned by the most recent autoPushAndSubmit call; each qualifying
        // entry's call replaces the previous value.
        List<String> pushErrors = null;
        for (int i = 0; i < omCmpInBills.length; i++) {
            DynamicObjectCollection cmpInBillEntryColl = omCmpInBills[i].getDynamicObjectCollection("billentry");
            for (DynamicObject cmpInBillEntry : cmpInBillEntryColl) {
                // Only entries whose producttype is "C" produce process reports.
                if (!"C".equals(cmpInBillEntry.getString("producttype"))) {
                    continue;
                }
                String mftBillId = cmpInBillEntry.getString("manubillid");
                DynamicObject mftOrder = mftOrderMap.get(mftBillId);
                // Skips entries whose order was not returned by the query, or whose transaction
                // type does not have isprocedure set.
                if (mftOrder == null || !mftOrder.getBoolean("transactiontype.isprocedure")) {
                    continue;
                }
                // 工序计划单
                QFilter[] mftBillIdQf = new QFilter[] {new QFilter("manufactureorderid", "=", mftBillId)};
                // Loads only the ids of every process plan of this order; autoPushAndSubmit
                // reloads each plan in full.
                DynamicObject[] mftTechBills =
                    BusinessDataServiceHelper.load(KEY_OM_MFTTECHNICS, "id", mftBillIdQf);
                // BOTP转换
                logger.info("---------------开始调用工序计划BOTP生成工序汇报微服务-------------------");
                pushErrors = autoPushAndSubmit(mftTechBills, cmpInBillEntry);
                logger.info("---------------调用工序计划BOTP生成工序汇报微服务执行成功-------------------");
            }
        }
        // Raises one combined error when the last returned list holds messages.
        if (pushErrors != null && pushErrors.size() > 0) {
            ErrorCode ec = new ErrorCode("autoPushRepBill",
                ResManager.loadKDString("工序计划自动下达出现错误。", "AutoCreateProcessReportEventService_0", "mmc-om-opplugin"));
            throw new KDBizException(ec, new Object[] {pushErrors});
        }
    }

    /**
     * 
     * 工序下推生成工序汇报单
     * @param mftTechBills
     * @param cmpInBillEntry
     * @return List<String>
     */
    public List<String> autoPushAndSubmit(DynamicObject[] mftTechBills, DynamicObject cmpInBillEntry) {
        // The inbound entry's primary key, written into manuinbillentryid on each generated
        // summary row.
        Object pkValue = cmpInBillEntry.getPkValue(); // 完工入库单行ID
        BigDecimal qty = cmpInBillEntry.getBigDecimal("qty");// 实收数量
        String qualityStatus = cmpInBillEntry.getString("qualitystatus");// 质量状态
        List<String> result = new ArrayList<>();
        for (DynamicObject techBill : mftTechBills) {
            // Full reload so the oprentryentity rows are available to build the selected rows.
            DynamicObject mftTechBill =
                BusinessDataServiceHelper.loadSingle(techBill.getPkValue(), KEY_OM_MFTTECHNICS);
            DynamicObjectCollection techBillEntry = mftTechBill.getDynamicObjectCollection("oprentryentity");// 工序计划单单据体
            PushArgs pushArgs = new PushArgs();
            pushArgs.setSourceEntityNumber(KEY_OM_MFTTECHNICS);
            pushArgs.setTargetEntityNumber(KEY_OM_PROCESSREPORT);
            pushArgs.setHasRight(true);
            pushArgs.setAppId("om");
            pushArgs.setRuleId(BOTP_ID);
            pushArgs.setBuildConvReport(true);// 返回转换结果信息(BOVO)
            // Every operation row of the plan is selected, so the push covers the whole plan
            // rather than a subset.
            int size = techBillEntry.size();// 源单单据体行数（传方案）
            List<ListSelectedRow> selectedRows = new ArrayList<>(size);
            for (int j = 0; j < size; j++) {
                ListSelectedRow srcBill = new ListSelectedRow(mftTechBill.getPkValue());
                srcBill.setEntryEntityKey("oprentryentity");
                srcBill.setEntryPrimaryKeyValue(techBillEntry.get(j).getPkValue());
                selectedRows.add(srcBill);
                // The same list is passed on each pass, so after the loop pushArgs holds every
                // row; a plan with no rows never gets selected rows set.
                pushArgs.setSelectedRows(selectedRows);
            }
            ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
            // On failure, the overall message is followed by the fail message of each failed
            // source bill report, and the exception ends processing of this and any later plans.
            if (!pushResult.isSuccess()) {
                StringBuilder errMessage = new StringBuilder().append(pushResult.getMessage());
                for (SourceBillReport billReport : pushResult.getBillReports()) {
                    if (!billReport.isSuccess()) {
                        errMessage.append(billReport.getFailMessage());
                    }
                }
                String msg = String.format(
                    ResManager.loadKDString("下推失败:%s", "AutoCreateProcessReportEventService_5", "mmc-om-opplugin"),
                    errMessage);
                throw new KDBizException(msg);
            } else {
                MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(KEY_OM_PROCESSREPORT);
                List<DynamicObject> targetBillObjs =
                    pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
                for (DynamicObject targetBill : targetBillObjs) {
                    DynamicObjectCollection targetBillEntryCol = targetBill.getDynamicObjectCollection("sumentry");
                    for (DynamicObject targetBillEntry : targetBillEntryCol) {
                        // Every summary row gets the full inbound quantity and the link back to
                        // the inbound entry, whatever operation the row stands for.
                        targetBillEntry.set("completqty", qty);
                        targetBillEntry.set("manuinbillentryid", pkValue);
                        DynamicObjectCollection detailColl =
                            targetBillEntry.getDynamicObjectCollection("repsubentryentity");
                        for (DynamicObject detail : detailColl) {
                            // Runs before the quality branch; a detail row with no formula gets
                            // null.
                            detail.set("repactualqty", runFormula(detail)); // 实际标准工时
                        }
                        // Example with qty 10: status A or B sets qualifyqty to 10; status D sets
                        // qualifyqty, workwasteqty and reworkqty to 0 and scrapqty and junkqty to
                        // 10. Any other status keeps the values the conversion produced.
                        if ("A".equals(qualityStatus) || "B".equals(qualityStatus)) {// 合格/让步
                            targetBillEntry.set("qualifyqty", qty);
                        } else if ("D".equals(qualityStatus)) {// 报废
                            targetBillEntry.set("qualifyqty", 0);
                            targetBillEntry.set("workwasteqty", 0);// 工序废品
                            targetBillEntry.set("reworkqty", 0);// 返工数
                            targetBillEntry.set("scrapqty", qty);// 返修数
                            targetBillEntry.set("junkqty", qty);// 废料数
                        }
                    }
                }
                // Save, submit and audit all use the same option set, which suppresses warnings
                // and interaction prompts.
                OperateOption saveOption = createOperateOption();
                OperationResult saveResult =
                    SaveServiceHelper.saveOperate(KEY_OM_PROCESSREPORT,
                        targetBillObjs.toArray(new DynamicObject[targetBillObjs.size()]), saveOption);
                if (!saveResult.isSuccess()) {
                    String msg = String.format(
                        ResManager.loadKDString("保存失败：%s", "AutoCreateProcessReportEventService_6", "mmc-om-opplugin"),
                        getErrDetail(saveResult));
                    throw new KDBizException(msg);

                }
                // Submit and then audit act on the ids the save reported as successful, and each
                // step's failure message is built by getErrDetail.
                OperationResult submitResult = operate("submit", saveResult.getSuccessPkIds().toArray());
                if (!submitResult.isSuccess()) {
                    String msg = String.format(
                        ResManager.loadKDString("提交失败：%s", "AutoCreateProcessReportEventService_7", "mmc-om-opplugin"),
                        getErrDetail(submitResult));
                    throw new KDBizException(msg);
                }
                OperationResult auditResult = operate("audit", saveResult.getSuccessPkIds().toArray());
                if (!auditResult.isSuccess()) {
                    String msg = String.format(
                        ResManager.loadKDString("审核失败：%s", "AutoCreateProcessReportEventService_8", "mmc-om-opplugin"),
                        getErrDetail(auditResult));
                    throw new KDBizException(msg);
                }
            }
        }
        // Problems are reported by throwing, so this is the list created at the start of the
        // method.
        return result;
    }

    /**
     * 执行提交、审核
     * @param opKey
     * @param ids
     * @return
     */
    private OperationResult operate(final String opKey, final Object[] ids) {
        // Builds a fresh option set on each call, so settings never carry over between operations.
        OperateOption operateOption = createOperateOption();
        // Always runs against om_processreport, so the ids must be process report ids.
        return OperationServiceHelper.executeOperate(opKey, KEY_OM_PROCESSREPORT, ids, operateOption);
    }

    /*
     * 参数设置方案
     */
    private OperateOption createOperateOption() {
        // Each flag is stored as the string "true" through setVariableValue.
        OperateOption operateOption = OperateOption.create();
        // 忽略警告
        operateOption.setVariableValue("ignorewarn", String.valueOf(true));
        // 忽略交互性提示
        operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        // 需要执行操作的数据无或得的情况下，标识当前验证是否为严格校验
        operateOption.setVariableValue("strictvalidation", String.valueOf(true));
        // 忽略提示，不监测当前是否有数据权限或者分录权限(强制更新)
        operateOption.setVariableValue("ishasright", String.valueOf(true));
        // 保存操作无需进行常规校验，设置了后，会跳过常规校验，但是；依然要校验单据的合法性
        operateOption.setVariableValue("ignoreValidation", String.valueOf(true));
        operateOption.setVariableValue("WF", "false");
        return operateOption;
    }

    /**
     * 操作结果详情
     * @param optResult
     * @return
     */
    private String getErrDetail(final OperationResult optResult) {
        // The overall message is followed by every error or validation message with no separator.
        // For example, "Save failed" plus "qty required" gives "Save failedqty required".
        StringBuilder errDetail = new StringBuilder();
        errDetail.append(optResult.getMessage());
        for (IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
            errDetail.append(errInfo.getMessage());
        }
        return errDetail.toString();
    }

    /**
     * <公式计算>
     * 
     * @param detail 汇报单子单据体行
     * @return 运行公式后返回结果
     */
    private Object runFormula(final DynamicObject detail) {
        // With no formula reference, or a blank formula text, no evaluation happens and the caller
        // stores null.
        DynamicObject formula = detail.getDynamicObject("actstandardformula");
        if (formula == null || StringUtils.isBlank(formula.getString("formula"))) {
            return null;
        }

        Object result = null;
        Map<String, Object> varValues = new HashMap<>(16);
        DynamicObjectCollection repEntryColl = new DynamicObjectCollection();
        // The formula receives a reduced copy of the report: its sumentry holds only a copy of
        // this row's parent summary row, which in turn holds only a copy of this detail row.
        // Values the formula reads from the report therefore refer to just the row being computed.
        DynamicObject sumEntry =
            (DynamicObject)OrmUtils.clone((DynamicObject)detail.getParent(), false, true);
        repEntryColl.add((DynamicObject)OrmUtils.clone(detail, false, true));
        sumEntry.set("repsubentryentity", repEntryColl);
        DynamicObject cloneProcessReport =
            (DynamicObject)OrmUtils.clone((IDataEntityBase)((DynamicObject)detail.getParent()).getParent(), false,
                true);
        DynamicObjectCollection dynamicObjectCollection = cloneProcessReport.getDynamicObjectCollection("sumentry");
        // Clearing the copied report's summary rows before adding the reduced one keeps the other
        // summary rows out of the formula's input.
        dynamicObjectCollection.clear();
        dynamicObjectCollection.add(sumEntry);
        // The formula refers to the report by the om_processreport variable name.
        varValues.put(KEY_OM_PROCESSREPORT, cloneProcessReport);
        try {
            // Registers the custom function set on every call, before evaluation, so formulas can
            // use those functions.
            FormulaEngine.registerFunctions(new MPDMCustFormulaFuntions());
            result = FormulaEngine.runFormula(formula.getString("formula"), varValues);
        } catch (RunFormulaException exp) {
            logger.error(String.format("公式计算时出现异常 - 参数1 %s  参数2 %s ", formula.getString("formula"),
                varValues.toString()), exp);
            logger.error("FormulaEngine.runFormula", exp);
        }

        return result;
    }
}
