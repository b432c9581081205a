/*
 * Applies an audited outsourcing change order (om_xmftorder) back to its source outsourcing orders
 * (om_mftorder). Before the audit transaction, every change entry is dispatched by change type:
 * type A appends a new source entry cloned from the source's first entry and saves it through the
 * save operation, and type B copies fields onto the matching source entry, re-derives co-products,
 * may mark it completed, saves it, and then refreshes component lists and process plans. After the
 * transaction, each change order is reloaded, and for sourced rows the source entry id and seq are
 * written back. Rows without link rows also get parent book dates, a save, and an optional auto
 * submit and audit of component lists and process plans. Each change order then gets a change log
 * and a row-link repair, and one material-calculation event is published for all touched orders.
 * Auto-audit failures are reported through addErrMessage into the plug-in's operationResult.
 */
package kd.mmc.om.opplugin.xommftorder;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.MftorderChangeLogUtils;
import kd.bd.mpdm.business.mftorder.OrderBookDateService;
import kd.bd.mpdm.common.mftorder.enums.ManuBillPlanStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillProductTypeEnum;
import kd.bd.mpdm.common.stockchange.utils.ChangeConfigUtils;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.mmc.om.common.order.OrderChangedHelper;
import kd.mmc.om.common.order.consts.OmManuBillConsts;
import kd.mmc.om.common.utils.OperationResultUtil;
import kd.mmc.om.common.utils.RowLinkUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XOmMftOrderAuditOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(XOmMftOrderAuditOp.class);
    /**
     * Fields reset on an entry cloned from a source order in changeBillForNew, so the new entry
     * does not inherit push, apply and order references or their quantities from the template row.
     */
    private static String[] ignoreFields = {"purpushqty", "applybillno", "applyentryseq",
            "orderbillno", "orderentryseq", "purauditqty"};

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("reason");
        e.getFieldKeys().add("billdate");
        e.getFieldKeys().add("creator");
        e.getFieldKeys().add("createtime");
        e.getFieldKeys().add("treeentryentity.seq");
        Set<String> fieldNames = ChangeConfigUtils.getAllEntryFields("om_xmftorder", "treeentryentity");
        for (String fieldName : fieldNames) {
            e.getFieldKeys().add(fieldName);
        }
    }

    /**
     * Filled in changeBillForChange with the PK of each source entry changed by a type B row; as
     * instance fields, both accumulate over all bills this plug-in instance processes.
     */
    Set<Long> billEntityIds = new HashSet<>();
    long manuBillId;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The submit validator also runs for this operation.
        e.addValidator(new XOmMftOrderSubmitOnAddVaOp());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        List<ExtendedDataEntity> selectedRows = e.getSelectedRows();
        DynamicObject firstSrcEntryRow = null;
        Set<String> orderEntryids = new HashSet<String>(20);
        Set<String> orderids = new HashSet<String>(20);
        String operationKey = e.getOperationKey();
        // Book dates are queried once for all selected rows, before any write-back, and handed to
        // the change log for each bill.
        Map<Long, Date> bookdates = OrderBookDateService.queryXbillEntryAndSrcBookDate(selectedRows, "om_mftorder");
        for (ExtendedDataEntity xBill : selectedRows) {
            DynamicObject xBillNew = BusinessDataServiceHelper.loadSingle(xBill.getBillPkId(), "om_xmftorder");
            // Reset per bill, so fixRowLink receives the first sourced row of this bill only.
            firstSrcEntryRow = null;
            if (null != xBillNew) {
                DynamicObjectCollection xBillEntry = xBillNew.getDynamicObjectCollection("treeentryentity");
                for (int j = 0; j < xBillEntry.size(); j++) {

                    DynamicObject xBillEntryRow = xBillEntry.get(j);
                    if (null != xBillEntryRow) {
                        //回填到委外工单上
                        String srcid = xBillEntryRow.getString("srcbillid");
                        // 全新行 跳过自动审核
                        if (StringUtils.isEmpty(srcid)) {
                            // Rows without a source bill contribute nothing: no ids for the
                            // material event, no write-back and no auto audit.
                            continue;
                        }
                        if (null == firstSrcEntryRow) {
                            firstSrcEntryRow = xBillEntryRow;
                        }
                        // Both id sets feed autoAculUseAndCloseOrder after the loop; duplicates
                        // collapse because they are sets.
                        orderids.add(srcid);
                        orderEntryids.add(xBillEntryRow.getString("srcbillentryid"));
                        DynamicObject srcBill = BusinessDataServiceHelper
                                .loadSingle(Long.valueOf(srcid), "om_mftorder");
                        // The source entry is picked by position: srcbillentryseq 3 selects index
                        // 2, so this relies on the seq matching the entry's place in the source
                        // collection, as changeBillForNew sets it to the size after appending.
                        int srcBillEntrySeq = xBillEntryRow.getInt("srcbillentryseq");
                        DynamicObject srcBillEntry =
                                srcBill.getDynamicObjectCollection("treeentryentity").get(srcBillEntrySeq - 1);
                        // pid on a change row points to another change row; getNewPID translates
                        // it into that row's source entry id, and a result of 0 leaves the source
                        // pid untouched.
                        Long pid = (Long) xBillEntryRow.get("pid");
                        if (pid.compareTo(0L) > 0) {
                            Long newPID = getNewPID(xBillEntry, pid);
                            if (newPID.compareTo(0L) > 0) {
                                srcBillEntry.set("pid", newPID);
                            }
                        }
                        // Writes the source entry id and position onto the change row. For
                        // example, a new row appended as the fifth source entry gets seq 5; the
                        // save after the loop persists this.
                        xBillEntryRow.set("srcbillentryid", srcBillEntry.getString("id"));
                        xBillEntryRow.set("seq", srcBillEntrySeq);
                        // 回填连接
                        DynamicObjectCollection linkRows = xBillEntryRow.getDynamicObjectCollection("treeentryentity_lk");
                        // Only rows without link rows get the date fill, the source save and the
                        // auto audits; linked rows receive only the id and seq write-back above.
                        if (linkRows.isEmpty()) {
                            String productType = xBillEntryRow.getString("producttype");
                            String changetype = xBillEntryRow.getString("changetype");
                            // For a product type other than C on an added row, copies begin and
                            // close book dates from the parent entry (the one whose id equals this
                            // entry's pid), truncated by DateUtils.getShortDate; with no parent
                            // found, the dates stay as they are.
                            if (!"C".equals(productType) && "A".equals(changetype)) {//A 新增
                                // 新增排程则给计划起始、完工日期赋值主产品排程进度的日期
                                long srcEntryPid = srcBillEntry.getLong("pid");
                                DynamicObjectCollection srcEntrys = srcBill.getDynamicObjectCollection("treeentryentity");
                                for (DynamicObject srcEntry : srcEntrys) {
                                    long srcEntryIdTemp = srcEntry.getLong("id");
                                    if (srcEntryPid == srcEntryIdTemp) {
                                        Date beginbookdate = srcEntry.getDate("beginbookdate");
                                        srcBillEntry.set("beginbookdate",
                                                beginbookdate != null ? DateUtils.getShortDate(beginbookdate) : null);
                                        Date closebookdate = srcEntry.getDate("closebookdate");
                                        srcBillEntry.set("closebookdate",
                                                closebookdate != null ? DateUtils.getShortDate(closebookdate) : null);
                                        break;
                                    }
                                }
                            }

                            // 更新委外工单
                            SaveServiceHelper.update(srcBill);
                            // j + 1 is the 1-based position in the change entry and is used only
                            // in error messages and error info.
                            autoAuditStock(xBill, srcBill, srcBillEntry, j + 1);//【自动审核组件清单】
                            autoAuditTechnis(xBill, srcBill, srcBillEntry, j + 1);//【自动审核工序计划】
                        }
                    }
                }
                // Persists the id, seq and pid write-backs for all rows of this bill in one
                // update.
                SaveServiceHelper.update(new DynamicObject[]{xBillNew});

                MftorderChangeLogUtils.updateChangeLog(xBillNew, bookdates, "om_xmftorderlog", "om_mftorder");
                if (null != firstSrcEntryRow) {
                    // Row links are repaired once per bill, using the source bill number of the
                    // first sourced row.
                    fixRowLink(xBillNew, firstSrcEntryRow);
                }
            }
        }
        // 委外变更审核后触发物料需求计算
        autoAculUseAndCloseOrder(operationKey, orderEntryids, orderids);
    }

    /**
     * 审核后触发计算物料需求
     *
     * @param operationKey 操作标识
     * @param orderEntryids 工单分录Id
     * @param orderids 工单Id
     */
    private void autoAculUseAndCloseOrder(String operationKey, Set<String> orderEntryids, Set<String> orderids) {
        // The two id sets are serialized by fastjson as JSON arrays; the remaining flags are fixed
        // string values sent with every call.
        Map<String, Object> calparam = new HashMap<>();
        calparam.put("orderentryids", orderEntryids);
        calparam.put("orderids", orderids);
        calparam.put("operate", operationKey);
        calparam.put("iscloseorder", "1");
        calparam.put("isautocal", "0");
        calparam.put("isautoflag", "0");
        calparam.put("modetype", "2");
        String jsonString = JSON.toJSONString(calparam);
        // Publishes the JSON payload to the auditCalMaterial event subscription.
        EventServiceHelper.triggerEventSubscribe("auditCalMaterial", jsonString);
    }

    /**
     * 自动审核工序计划
     */
    private void autoAuditTechnis(ExtendedDataEntity dataEntity, DynamicObject srcBill, DynamicObject srcBillEntry,
                                  int rowIndex) {
        // Runs only when the source order's transaction type exists and has isaudittechnis set.
        DynamicObject transtype = (DynamicObject) srcBill.get("transactiontype");//事务类型
        if (transtype != null) {
            boolean isaudit = transtype.getBoolean("isaudittechnis");//是否审核工序计划
            if (isaudit) {
                long entryId = (long) srcBillEntry.getPkValue();
                // Process plans are linked to the source entry through mftentryseq holding the
                // entry's PK.
                QFilter technisqfilter = new QFilter("mftentryseq", "=", entryId);
                String manftechName = "om_mfttechnics";
                Set<Object> poIds = new HashSet<Object>();
                // The DataSet is closed by try-with-resources even if reading fails; only plan ids
                // are collected.
                try (DataSet ds = QueryServiceHelper.queryDataSet("OrderChangedHelper.updateManftechBill", manftechName, "id", new QFilter[]{technisqfilter}, "")) {
                    while (ds.hasNext()) {
                        Row row = ds.next();
                        Object poid = row.get("id");//工序计划id
                        poIds.add(poid);
                    }
                }
                // No linked process plan means there is nothing to submit or audit.
                if (poIds.isEmpty()) {
                    return;
                }
                //提交工序计划
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("ishasright", "true");
                operateOption.setVariableValue("ignorewarn", "true");
                operateOption.setVariableValue("ignoreinteraction", "true");
                // 委外工单单据形态
                operateOption.setVariableValue("orderBillType", "om_mftorder");
                operateOption.setVariableValue("orderBillName", ResManager.loadKDString("委外工单", "XOmMftOrderAuditOp_5", "mmc-om-opplugin"));
                operateOption.setVariableValue("stockBillType", "om_mftstock");

                // 先提交再审核
                OperationResult submitResult = OperationServiceHelper.executeOperate("submit", manftechName, poIds.toArray(),
                        operateOption);
                // 提交失败
                if (!submitResult.isSuccess()) {
                    //错误信息
                    StringBuffer sb = new StringBuffer();
                    // All error messages from every validator are concatenated without separators
                    // into the row's message.
                    ValidateResultCollection validateResult = submitResult.getValidateResult();
                    if (null != validateResult) {
                        List<ValidateResult> validateErrors = validateResult.getValidateErrors();
                        for (ValidateResult validate : validateErrors) {
                            List<OperateErrorInfo> list = validate.getAllErrorInfo();
                            for (OperateErrorInfo operateErrorInfo : list) {
                                sb.append(operateErrorInfo.getMessage());
                            }
                        }
                    }
                    String msg = String.format(ResManager.loadKDString("第[%1$s]行分录对应的工序计划自动提交失败。%2$s", "XOmMftOrderAuditOp_8", "mmc-om-opplugin"), rowIndex, sb);
                    addErrMessage(dataEntity, "mfttechnicsSubmit", msg, rowIndex);
                } else {//提交成功再审核
                    OperationResult auditResult = OperationServiceHelper.executeOperate("audit", manftechName, poIds.toArray(),
                            operateOption);
                    // 审核失败
                    if (!auditResult.isSuccess()) {
                        // Unlike the submit failure, the audit failure message carries no detail
                        // from auditResult.
                        String msg = String.format(ResManager.loadKDString("第[%d]行分录对应的工序计划自动审核失败。", "XOmMftOrderAuditOp_9", "mmc-om-opplugin"), rowIndex);
                        addErrMessage(dataEntity, "mfttechnicsAudit", msg, rowIndex);
                    }
                }

            }
        }
    }


    /**
     * 为了保证其他已产生连接关系的行号不产生影响，修复行号
     */
    private void fixRowLink(DynamicObject xBillNew, DynamicObject xBillEntryRow) {
        // 目标单
        String targetEntityNumber = "om_xmftorder";
        // 目标单分录名称
        String targetEntryKey = "treeentryentity";
        // 目标单ID
        Object targetBillId = xBillNew.getPkValue();
        // 目标单-源单分录行号名称
        String srcRowSeqFld = "srcbillentryseq";
        // 源单编号 srcbillno
        String srcBillNo = xBillEntryRow.getString("srcbillno");
        // 源单类型
        String srcBillTypeFld = "om_mftorder";
        // 源单分录名称
        String srcEntryFld = "treeentryentity";
        // Delegates to RowLinkUtils with the change and source entity and entry keys,
        // srcbillentryseq as the row-seq field, the change order's id and the single source bill
        // number taken from the given row.
        RowLinkUtils.fixRowLink(targetEntityNumber, targetEntryKey, srcBillTypeFld, srcEntryFld, srcRowSeqFld, targetBillId, srcBillNo);

    }

    /**
     * 参数拷贝时，pid指向变更单的变更前，需更新为源单id
     *
     * @param xPID 变更单pid
     * @return 源单pid
     */
    private Long getNewPID(DynamicObjectCollection xBillEntry, Long xPID) {
        // Scans the change entries for the row whose PK equals xPID and returns its srcbillentryid
        // as a Long. For example, xPID 1001 on a row whose srcbillentryid is "2001" gives 2001.
        for (DynamicObject xBillEntryRow : xBillEntry) {
            String srcEntryID = (String) xBillEntryRow.get("srcbillentryid");
            // Rows with an empty source entry id cannot be mapped and are skipped.
            if (srcEntryID.isEmpty()) {
                continue;
            }
            Long pkValue = (Long) xBillEntryRow.getPkValue();
            //直接找到源单中对应的分录id
            if (pkValue.equals(xPID)) {
                return Long.valueOf(srcEntryID);
            }
        }
        // 0 signals that no match was found; the caller then keeps the existing source pid.
        return 0L;
    }

    /**
     * 自动审核组件清单
     */
    private void autoAuditStock(ExtendedDataEntity dataEntity, DynamicObject srcBill, DynamicObject srcBillEntry, int rowIndex) {
        DynamicObject transtype = (DynamicObject) srcBill.get("transactiontype");//事务类型
        if (transtype != null) {
            // Runs only when the transaction type has isauditstock set.
            boolean isaudit = transtype.getBoolean("isauditstock");//是否审核组件清单
            if (isaudit) {
                // The component list is found by orderentryid equal to the source entry PK, and
                // only the first match is loaded.
                QFilter qFilter = new QFilter("orderentryid", "=", srcBillEntry.getPkValue());
                DynamicObject stock = BusinessDataServiceHelper.loadSingle("om_mftstock", "id", new QFilter[]{qFilter});
                if (stock != null) {
                    // The first load fetched only the id, so the full object is loaded before it
                    // is handed to submit and audit.
                    stock = BusinessDataServiceHelper.loadSingle(stock.get("id"), "om_mftstock");
                    // Submit and audit run without an OperateOption, unlike the process plan path.
                    OperationResult submitResult = OperationServiceHelper.executeOperate("submit",
                            "om_mftstock", new DynamicObject[]{stock}, null);
                    if (!submitResult.isSuccess()) {//提交失败
                        addErrMessage(dataEntity, "stockSubmit",
                                String.format(ResManager.loadKDString("第%d行分录对应的组件清单自动提交失败。", "XOmMftOrderAuditOp_0", "mmc-om-opplugin"), rowIndex), rowIndex);
                    } else {//提交成功再审核
                        OperationResult auditResult = OperationServiceHelper.executeOperate("audit",
                                "om_mftstock", new DynamicObject[]{stock}, null);
                        if (!auditResult.isSuccess()) {
                            addErrMessage(dataEntity, "stockAudit",
                                    String.format(ResManager.loadKDString("第%d行分录的组件清单自动审核失败。", "XOmMftOrderAuditOp_1", "mmc-om-opplugin"), rowIndex), rowIndex);
                        }
                    }
                }
            }
        }
    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Only the audit operation changes source orders; other operation keys pass through.
        String operationKey = e.getOperationKey();
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        if ("audit".equals(operationKey)) {
            DynamicObject[] xBills = e.getDataEntities();
            for (int i = 0; i < xBills.length; i++) {
                DynamicObject xBill = xBills[i];
                DynamicObjectCollection xBillEntry = xBill.getDynamicObjectCollection("treeentryentity");
                for (int j = 0; j < xBillEntry.size(); j++) {

                    DynamicObject xBillEntryRow = xBillEntry.get(j);
                    // getValidExtDataEntities().get(i) is used alongside getDataEntities()[i], so
                    // the two lists must align index by index.
                    changeManuBillAfterAudit(validExtDataEntities.get(i), e, xBillEntryRow, xBill);
                }
            }
        }
    }

    private void changeManuBillAfterAudit(ExtendedDataEntity extendedDataEntity, BeforeOperationArgs e,
                                          DynamicObject xBillEntryRow, DynamicObject xBill) {
        // Change type A appends a new source entry and B updates an existing one; any other value
        // leaves the source untouched.
        String changeType = xBillEntryRow.getString("changetype");
        if (StringUtils.equals("A", changeType)) {
            changeBillForNew(e, xBillEntryRow, xBill);
        } else if (StringUtils.equals("B", changeType)) {
            changeBillForChange(e, extendedDataEntity, xBillEntryRow, xBill);
        }
    }

    private void changeBillForChange(BeforeOperationArgs e, ExtendedDataEntity extendedDataEntity,
                                     DynamicObject xBillEntryRow, DynamicObject xBill) {
        // Rows without a source bill or source entry id are skipped before anything is loaded.
        String srcBillPK = xBillEntryRow.getString("srcbillid");
        //如果是全新行，跳过
        if (StringUtils.isEmpty(srcBillPK)) {
            return;
        }
        manuBillId = xBillEntryRow.getLong("srcbillid");
        String srcBillEntryPK = xBillEntryRow.get("srcbillentryid") != null ? xBillEntryRow.getString("srcbillentryid")
                : null;
        if (StringUtils.isEmpty(srcBillEntryPK)) {
            return;
        }
        DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(Long.valueOf(srcBillPK),
                "om_mftorder");
        DynamicObjectCollection srcEntry = srcBill.getDynamicObjectCollection("treeentryentity");
        // creator and createtime come from the fields added in onPreparePropertys.
        srcBill.set("modifier", xBill.get("creator"));
        srcBill.set("modifytime", xBill.get("createtime"));
        for (int i = 0; i < srcEntry.size(); i++) {
            DynamicObject srcBillEntryRow = srcEntry.get(i);
            // Entries are matched by comparing the PK's string form with srcbillentryid.
            if (StringUtils.equals(srcBillEntryRow.getPkValue().toString(), srcBillEntryPK)) {
                //给源单分录刷入数据
                updateStockEntry(srcBillEntryRow, xBillEntryRow, xBill);
                // 副产品排程要跟随主产品排程一起变更
                String producttype = (String) srcBillEntryRow.get("producttype");
                // Only a main-product row drives co-product recalculation; co-product rows
                // themselves are updated only through their main row.
                if (ManuBillProductTypeEnum.MAIN.getValue().equals(producttype)) {
                    updateCoproduct(srcBillEntryRow, srcEntry);
                }
                updateTaskstatus(xBillEntryRow,xBill,srcBillEntryRow);
                billEntityIds.add((Long) srcBillEntryRow.getPkValue());
            }
        }
        // The source is saved before the component list service runs, and that service receives
        // the in-memory bill together with the "save" action.
        SaveServiceHelper.update(srcBill);
        try {
            logger.info("开始调用mpdm生成组件清单服务 ");
            // 更新组件清单
            DispatchServiceHelper.invokeBizService("bd", "mpdm", "IMPDMMftGenStocksUtils", "genStocksNew",
                    new Object[]{srcBill, "save", "om_mftstock"});
            logger.info("调用mpdm生成组件清单服务 ");
        } catch (Exception ex) {
            logger.info("调用服务出现异常" + ex.getMessage(), ex);
        }
        // 更新相应的工序计划
        OrderChangedHelper.updateManftechBill(new Object[]{srcBillPK});
    }

      /**
     * 可入库量不大于已入库数量合计时自动完工，同时回填实际完工时间（最近一张已审核完工入库单的审核日期：字段名：auditdate）
     *
     * @param xBillEntryRow 变更单分录
     * @param xBill         变更单
     * @param srcBillEntryRow     源单分录
     */
    private void updateTaskstatus(DynamicObject xBillEntryRow, DynamicObject xBill, DynamicObject srcBillEntryRow) {
        // Defaults: scale 0 and rounding HALF_UP. precisionaccount "2" maps to DOWN and "3" to UP.
        int precision = 0;
        int deal = BigDecimal.ROUND_HALF_UP;
        // Rounding is set up only when the change row's unit has a precision; without it the whole
        // completion check is skipped.
        DynamicObject materialUnitid = xBillEntryRow.getDynamicObject("unit");
        if (null != materialUnitid && materialUnitid.get("precision") != null) {
            precision = materialUnitid.getInt("precision");
            String precisionaccount = materialUnitid.getString("precisionaccount");
            switch (precisionaccount) {
                case "2":
                    deal = BigDecimal.ROUND_DOWN;
                    break;
                case "3":
                    deal = BigDecimal.ROUND_UP;
                    break;
                default:
                    deal = BigDecimal.ROUND_HALF_UP;
                    break;
            }
            Object quainwaQty = xBillEntryRow.get("quainwaqty");//合格入库数量
            Object unQuainwaQty = xBillEntryRow.get("unquainwaqty");//不合格入库数量
            Object waitcheckQty = xBillEntryRow.get("waitcheckqty");//待检入库数量
            Object scrinwaqtyQty = xBillEntryRow.get("scrinwaqty");//报废入库数量
            Object inwarminQty = xBillEntryRow.get("inwarmin");//可入库量
            // Each quantity is rounded to the same scale and mode before comparing. For example,
            // with precision 2 and HALF_UP, an inwarmin of 10.005 becomes 10.01, and received
            // quantities summing to 10.01 give compareResult 0, which marks the entry completed.
            BigDecimal quainwaQtyDecimal = ((BigDecimal) quainwaQty).setScale(precision, deal);
            BigDecimal unQuainwaQtyDecimal = ((BigDecimal) unQuainwaQty).setScale(precision, deal);
            BigDecimal waitcheckQtyBigDecimal = ((BigDecimal) waitcheckQty).setScale(precision, deal);
            BigDecimal scrinwaqtyQtyBigDecimal = ((BigDecimal) scrinwaqtyQty).setScale(precision, deal);
            BigDecimal inwarminQtyDecimal = ((BigDecimal) inwarminQty).setScale(precision, deal);
            int compareResult = inwarminQtyDecimal.compareTo(quainwaQtyDecimal.add(unQuainwaQtyDecimal).add(waitcheckQtyBigDecimal).add(scrinwaqtyQtyBigDecimal));
            // Completion applies when the receivable quantity is not greater than the sum of
            // qualified, unqualified, pending-check and scrap receipts.
            if (compareResult <= 0) {
                Object srcBillEntryPkValue = srcBillEntryRow.getPkValue();
                if (null != srcBillEntryPkValue) {
                    DataSet prblentryDataSet = null;
                    DataSet topDataSet = null;
                    DataSet dataSet = null;
                    try {
                        QFilter prblentryFilter = new QFilter("billentry.manuentryid", "=", srcBillEntryPkValue);
                        prblentryFilter.and(new QFilter("billstatus", "=", "C"));
                        String prblentryFieldsStr = "auditdate";
                        // Queries completion receipt entries tied to this source entry with
                        // billstatus C, sorted by auditdate descending, so the first row is the
                        // latest.
                        prblentryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_mdc_omcmplinbill", prblentryFieldsStr, prblentryFilter.toArray(), "auditdate desc");
                        if (prblentryDataSet.hasNext()) {
                            // top(1) limits the result to that latest row, which is copied before
                            // being read.
                            topDataSet = prblentryDataSet.top(1);
                            dataSet = topDataSet.copy();
                            // If the copied set yields no row, the current time is used instead.
                            Date date = new Date();
                            while (dataSet.hasNext()) {
                                Row row = dataSet.next();
                                date = row.getDate("auditdate");
                            }
                            // Only the in-memory source entry is changed; the caller's
                            // SaveServiceHelper.update(srcBill) persists it.
                            srcBillEntryRow.set("endworktime", date);
                            srcBillEntryRow.set("taskstatus", "C");//任务状态为已完工
                        }
                    } catch (Exception e) {
                        logger.info(srcBillEntryPkValue + ":set endworktime error");
                    } finally {
                        //关闭流
                        if (null != prblentryDataSet) {
                            prblentryDataSet.close();
                        }
                        if (null != topDataSet) {
                            topDataSet.close();
                        }
                        if (null != dataSet) {
                            dataSet.close();
                        }
                    }
                }
            }
        }

    }

    /**
     * 给委外工单分录刷数据
     *
     * @param srcBillEntryRow 源单分录
     * @param xBillEntryRow   变更单分录
     * @param xBill           变更单
     */
    private void updateStockEntry(DynamicObject srcBillEntryRow, DynamicObject xBillEntryRow, DynamicObject xBill) {
        //需要到委外工单分录B页面的字段
        String[] xFields = OmManuBillConsts.getEntryFields("b");
        // Copies each field listed by OmManuBillConsts.getEntryFields("b") from the change row
        // onto the source row, value for value.
        for (int i = 0; i < xFields.length; i++) {
            srcBillEntryRow.set(xFields[i], xBillEntryRow.get(xFields[i]));
        }

    }


    /**
     * 由于是直接拷贝xBillEntryRow的分录字段，所以需要对部分分录字段进行清零操作
     */
    private void dealIgnoreCloneFieldFromXBillEntry(DynamicObject xBillEntryRow) {
        // A String field becomes an empty string, and a BigDecimal or Integer field becomes the
        // int 0; other types are written back unchanged. For example, a purpushqty of 5 becomes 0.
        for (int i = 0; i < ignoreFields.length; i++) {
            Object ignoreField = xBillEntryRow.get(ignoreFields[i]);
            if (ignoreField instanceof String) {
                ignoreField = "";
            }
            if (ignoreField instanceof BigDecimal) {
                ignoreField = 0;
            }
            if (ignoreField instanceof Integer) {
                ignoreField = 0;
            }
            xBillEntryRow.set(ignoreFields[i], ignoreField);
        }
    }

    private void changeBillForNew(BeforeOperationArgs e, DynamicObject xBillEntry, DynamicObject xBill) {
        String srcBillID = xBillEntry.getString("srcbillid");
        // Without a source bill there is no order to append to.
        if (StringUtils.isEmpty(srcBillID)) {
            return;
        }
        DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(Long.valueOf(srcBillID),
                "om_mftorder");
        DynamicObjectCollection srcBillEntry = srcBill.getDynamicObjectCollection("treeentryentity");
        // The first source entry serves as the template, so an order with no entries cannot
        // receive a new one.
        if (srcBillEntry.isEmpty()) {
            return;
        }
        // The clone carries every field of the first entry; the reset below and generateEntry then
        // overwrite what must differ.
        DynamicObject newEntry = (DynamicObject) OrmUtils.clone(srcBillEntry.get(0), false, true);
        // 由于是拷贝了分录，请分录字段数据清零
        dealIgnoreCloneFieldFromXBillEntry(newEntry);
        // The new entry's seq is the current size plus one. For example, a source with 4 entries
        // gets seq 5.
        DynamicObject newSrcBillEntryRow = generateEntry(newEntry, xBillEntry, srcBillEntry.size() + 1, xBill);
        String producttype = newSrcBillEntryRow.getString("producttype");
        // 只有主产品需要排程
        if (ManuBillProductTypeEnum.MAIN.getValue().equals(producttype)) {
            newSrcBillEntryRow.set("planstatus", ManuBillPlanStatusEnum.PLANSURE.getValue());
            newSrcBillEntryRow.set("plansuretime", new Date());
            newSrcBillEntryRow.set("beginbookdate", null);
            newSrcBillEntryRow.set("closebookdate", null);

        }
        // planqty and planbaseqty come from the change row's qty and baseqty, since the source
        // entry keeps plan quantities separately.
        newSrcBillEntryRow.set("planqty", xBillEntry.get("qty"));
        newSrcBillEntryRow.set("lot", xBillEntry.get("lot"));
        newSrcBillEntryRow.set("qualityorg", xBillEntry.get("qualityorg"));
        newSrcBillEntryRow.set("planbaseqty", xBillEntry.get("baseqty"));
        // Plan times are overwritten only when the change row has them; otherwise the values
        // cloned from the template stay.
        Date planpreparetime = xBillEntry.getDate("planpreparetime");
        if (null != planpreparetime) {
            newSrcBillEntryRow.set("planpreparetime", planpreparetime);
        }
        Date planbegintime = xBillEntry.getDate("planbegintime");
        if (null != planbegintime) {
            newSrcBillEntryRow.set("planbegintime", planbegintime);
        }
        newSrcBillEntryRow.set("manftechstatus", "F");//工序状态
        srcBillEntry.add(newSrcBillEntryRow);
        try {
            OperateOption op = OperateOption.create();
            // 标记由变更单审核调用
            op.setVariableValue("isInvokeByXorderAudit", "true");
            // The flag marks this save as triggered from the change order audit, so save plug-ins
            // of om_mftorder can detect it.
            OperationResult saveResult = SaveServiceHelper.saveOperate("om_mftorder", new DynamicObject[]{srcBill}, op);
            if (!saveResult.isSuccess()) {
                String errorMsg = OperationResultUtil.getErrorMsg(saveResult);
                // A failed save cancels the audit, and the exception thrown here is caught below
                // and rethrown with a wrapped message.
                e.setCancel(true);

                throw new KDBizException(errorMsg);
            }

        } catch (Exception e1) {
            // Any failure cancels the operation. The user message uses the exception's text, or
            // else its cause's text, or else a hint to check the log.
            e.setCancel(true);
            logger.info("调用委外工单保存方法失败:", e1);
            String info = e1.getMessage();
            if (StringUtils.isNotBlank(info)) {
                String msg = String.format(ResManager.loadKDString("调用委外工单保存方法失败：%s", "XOmMftOrderAuditOp_10", "mmc-om-opplugin"), info);
                throw new KDBizException(msg);
            } else {
                throw new KDBizException(String.format(ResManager.loadKDString("调用委外工单保存方法失败：%1$s", "XOmMftOrderAuditOp_11", "mmc-om-opplugin"), null == e1.getCause() ? ResManager.loadKDString("请查看日志信息。", "XOmMftOrderAuditOp_12", "mmc-om-opplugin") : e1.getCause().getMessage()));

            }
        }

        // The change order is reloaded so the source seq is written onto its saved state.
        DynamicObject xBillNew = BusinessDataServiceHelper.loadSingle(xBill.getPkValue(), "om_xmftorder");
        // The change row's seq locates its saved counterpart (seq 2 gives index 1), and rows with
        // seq below 1 are not written back.
        int seq = (int) xBillEntry.get("seq");
        if (seq >= 1) {
            DynamicObject xBillNewEntry =
                    xBillNew.getDynamicObjectCollection("treeentryentity").get(seq - 1);
            // 回写源单分录行号
            xBillNewEntry.set("srcbillentryseq", srcBillEntry.size());
            SaveServiceHelper.update(xBillNew);
        }

    }

    private DynamicObject generateEntry(DynamicObject newEntry, DynamicObject xBillEntry, int seq,
                                        DynamicObject xBill) {
        // Every configured entry field of om_mftorder is copied from the change row onto the
        // cloned entry; seq is set afterwards so it overrides any copied value.
        Set<String> fieldNames = ChangeConfigUtils.getAllEntryFields("om_mftorder", "treeentryentity");
        for (String fieldName : fieldNames) {
            newEntry.set(fieldName, xBillEntry.get(fieldName));
        }
        newEntry.set("seq", seq);
        return newEntry;
    }


    private void updateCoproduct(DynamicObject srcEntryRow, DynamicObjectCollection srcEntry) {
        for (DynamicObject dyRow : srcEntry) {
            String producttype = dyRow.getString("producttype");
            // Co-products are the non-main rows whose pid equals the main row's PK.
            if (ManuBillProductTypeEnum.MAIN.getValue().equals(producttype)) {
                continue;
            }
            Object fid = srcEntryRow.getPkValue();
            Object pid = dyRow.get("pid");
            if (fid.equals(pid)) {
                // 主产品数量
                BigDecimal mainqty = (BigDecimal) srcEntryRow.get("qty");
                // 按BOM中副产品用量计算数量
                DynamicObject bom = (DynamicObject) srcEntryRow.get("bomid");
                if (bom != null) {
                    DynamicObject copmaterial = (DynamicObject) dyRow.get("material");
                    QFilter qFilter = new QFilter("id", "=", bom.getLong("id"));
                    qFilter.and(new QFilter("copentry.copentrymaterial", "=", copmaterial.getPkValue()));
                    DynamicObjectCollection coproduct =
                            QueryServiceHelper.query("pdm_mftbom", "copentry.copentryqty", new QFilter[]{qFilter});
                    if (coproduct != null && !coproduct.isEmpty()) {
                        dyRow.set("qty",
                                coproduct.get(0).getBigDecimal("copentry.copentryqty").multiply(mainqty));
                    }
                }
                // 排产的开始完工时间
                Object begintime = srcEntryRow.get("planbegintime");
                dyRow.set("planbegintime", begintime);
                Object endtime = srcEntryRow.get("planendtime");
                dyRow.set("planendtime", endtime);
            }
        }


    }

    private void addErrMessage(ExtendedDataEntity dataEntity, String errorCode, String errMsg, int rowIndex) {
        // Builds an Error-level validation entry keyed by the change order's PK, its index in the
        // operation and the 1-based entry row, with a fixed title, and adds it to the plug-in's
        // operationResult.
        Object pkId = dataEntity.getDataEntity().getPkValue();
        int dataIndex = dataEntity.getDataEntityIndex();
        ErrorLevel errorLevel = ErrorLevel.Error;
        String title = ResManager.loadKDString("自动审核组件清单、工序计划", "XOmMftOrderAuditOp_4", "mmc-om-opplugin");
        ValidationErrorInfo errInfo =
                new ValidationErrorInfo("", pkId, dataIndex, rowIndex, errorCode, title, errMsg, errorLevel);
        operationResult.addErrorInfo(errInfo);
    }
}
