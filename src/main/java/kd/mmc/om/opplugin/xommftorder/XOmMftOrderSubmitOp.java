/*
 * Operation plugin for change bills. It loads the fields the later steps need, registers three
 * validators, and on submit rebuilds the bills' om_xmftorderlog records inside the transaction.
 * Before the transaction it fills a missing materielmasterid from the row's material. In the
 * transaction it deletes each bill's old logs and saves fresh ones, one per entry, each with an
 * optional book date derived from source rows fetched once for all bills. After the transaction,
 * entry rows whose changetype is A get a plan status and a confirm time, and each selected bill is
 * updated.
 */
package kd.mmc.om.opplugin.xommftorder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.OrderBookDateService;
import kd.bd.mpdm.business.mftorder.OrderCommonService;
import kd.bd.mpdm.common.mftorder.enums.ManuBillPlanStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillProductTypeEnum;
import kd.bd.mpdm.common.stockchange.utils.ChangeConfigUtils;
import kd.bd.mpdm.opplugin.manufacturemodel.validator.OrderSaveOnAddVal;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.om.common.utils.XOmMftOrderChangeLogUtils;

/**
 * 委外工单变更单提交插件
 */
public class XOmMftOrderSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields are loaded so the later steps and validators can read them; billdate feeds
        // the book date and pid the parent lookup after the transaction.
        List<String> fields = e.getFieldKeys();
        fields.add("stockentry");
        fields.add("reason");
        fields.add("billdate");
        fields.add("creator");
        fields.add("createtime");
        fields.add("treeentryentity.pid");
        fields.add("treeentryentity.seq");

        //查询变更配置表中字段
        Set<String> fieldNames = ChangeConfigUtils.getAllEntryFields("om_xmftorder", "treeentryentity");
        // Every entry field named in the change configuration for om_xmftorder is added to the
        // loaded fields.
        for (String fieldName : fieldNames) {
            e.getFieldKeys().add(fieldName);
        }

        e.getFieldKeys().add("isinitbill");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Registered for every operation this plugin serves; XOmMftOrderSubmitOnAddVaOp itself
        // decides which of its checks apply to submit or audit.
        e.addValidator(new XOmMftOrderSaveAndSubmitOnAddVaOp());
        e.addValidator(new XOmMftOrderSubmitOnAddVaOp());
        e.addValidator(new OrderSaveOnAddVal());
    }
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operateKey = e.getOperationKey();
        // Only submit rebuilds the logs; other operation keys leave them untouched.
        if(StringUtils.equals(operateKey,"submit")){
            DynamicObject[] xMftOrderChangeBills = e.getDataEntities();
            List<Long> xMftOrderIds = new ArrayList<>(xMftOrderChangeBills.length);
            //组织最新委外工单变更序号
            List<DynamicObject> xMftOrderChangeLogList = new ArrayList<>();
            Map<String, Integer> addSeqMap = new HashMap<>();
            Map<Long, Date> productOrgAndBookDateMap = null;
            Map<Long, Date> maxInvOrgAndBookDateMap = null;
            // When the book date equals the business date, the bill date is used directly and the
            // two org date maps stay null; otherwise they are built once below for all bills.
            boolean bookDateEqualsBizDate = OrderBookDateService.bookDateEqualsBizDate();
            //提取所有源单分录id
            Set<Long> mftorderEntryIds = new HashSet<>(10);
            for (int i = 0; i < xMftOrderChangeBills.length; i++) {
                DynamicObject xMftOrderChangeBill = xMftOrderChangeBills[i];
                if(null == xMftOrderChangeBill) {
                    continue;
                }
                DynamicObjectCollection entryCol = xMftOrderChangeBill.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject entry : entryCol) {
                    if(null == entry){
                        continue;
                    }
                    long mftorderEntryId = entry.getLong("srcbillentryid");
                    mftorderEntryIds.add(mftorderEntryId);
                }
            }
            //获取所有单据
            DynamicObject[] manuBills = OrderCommonService.queryManuBills(mftorderEntryIds, "om_mftorder");
            if(!bookDateEqualsBizDate){
                //获取所有物料库存组织和结账日期映射
                Map<String, Map<Long, Date>> bookdates = OrderBookDateService.makeupOrgDates(mftorderEntryIds, manuBills);
                productOrgAndBookDateMap = bookdates.get("productOrgAndBookDateMap");
                maxInvOrgAndBookDateMap = bookdates.get("maxInvOrgAndBookDateMap");
            }
            for (int i = 0; i < xMftOrderChangeBills.length; i++) {
                DynamicObject xMftOrderChangeBill = xMftOrderChangeBills[i];
                Long xMftOrderId = (Long)xMftOrderChangeBill.getPkValue();
                xMftOrderIds.add(xMftOrderId);
                DynamicObjectCollection entryCol = xMftOrderChangeBill.getDynamicObjectCollection("treeentryentity");
                for (int j = 0; j < entryCol.size(); j++) {
                    DynamicObject xMftOrderChangeEntry = entryCol.get(j);
                    Date bookDate = null;
                    // matchEntryInfo picks, from the same entry collection, the row used to decide
                    // whether a book date applies; an entry that does not qualify keeps a null
                    // book date.
                    DynamicObject matchEntry = OrderCommonService.matchEntryInfo(xMftOrderChangeEntry,entryCol);
                    if(bookDateEqualsBizDate){
                        if(OrderBookDateService.isXbillFillBeginBookDate(matchEntry,manuBills)) {
                            bookDate = xMftOrderChangeBill.getDate("billdate");
                        }
                    } else {
                        if(OrderBookDateService.isXbillFillBeginBookDate(matchEntry,manuBills)){
                            Date xbillDate = xMftOrderChangeBill.getDate("billdate");
                            bookDate = OrderBookDateService.queryBookDateWithCompare(xMftOrderChangeBill,matchEntry,productOrgAndBookDateMap,maxInvOrgAndBookDateMap,xbillDate,null,false,null,false);
                        }
                    }
                    // One log of type A per entry; the same addSeqMap is passed for every entry of
                    // every bill in this call, so any sequence state the helper keeps carries
                    // across bills.
                    xMftOrderChangeLogList.add(XOmMftOrderChangeLogUtils.makeUpXMftorderChangeLog("A",xMftOrderChangeBill,xMftOrderChangeEntry,addSeqMap,bookDate));
                }
            }
            //删除委外工单变更日志
            deleteXMftOrderChangeLogByXMftOrderIds(xMftOrderIds);
            //保存委外工单日志
            saveXMftOrderChangeLog(xMftOrderChangeLogList);
        }
    }

    private void deleteXMftOrderChangeLogByXMftOrderIds(List<Long> xMftOrderIds) {
        QFilter mftOrderLogFilter = new QFilter("xbillid","in", xMftOrderIds);
        DeleteServiceHelper.delete("om_xmftorderlog", mftOrderLogFilter.toArray());
    }

    private void saveXMftOrderChangeLog(List<DynamicObject> xMftOrderChangeLogList) {
        int size =xMftOrderChangeLogList.size();
        // An empty list skips the save call entirely; otherwise the logs are copied into an array
        // and saved together.
        if(size>0){
            DynamicObject[] param = new DynamicObject[size];
            for (int i = 0; i < param.length; i++) {
                param[i] = xMftOrderChangeLogList.get(i);
            }
            SaveServiceHelper.save(param);
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        // Runs for every operation key; a row without materielmasterid takes the masterid of its
        // material, so that material must be set or the call fails.
        DynamicObject[] entityBills = e.getDataEntities();
        for(DynamicObject dynamicObject : entityBills){
            DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("treeentryentity");
            for(DynamicObject entryrow:entry){
                DynamicObject masterid = entryrow.getDynamicObject("materielmasterid");
                if (masterid == null){
                    DynamicObject mftmaterial = entryrow.getDynamicObject("material");
                    DynamicObject bdmaterial = mftmaterial.getDynamicObject("masterid");
                    entryrow.set("materielmasterid",bdmaterial);
                }
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e){
        super.afterExecuteOperationTransaction(e);
        // Runs after the transaction over the selected rows; each bill is updated once, even when
        // none of its rows changed.
        List<ExtendedDataEntity> selectedRows = e.getSelectedRows();
        for (ExtendedDataEntity xBill:selectedRows) {
            DynamicObject xBillNew = xBill.getDataEntity();
            DynamicObjectCollection xBillEntry = xBillNew.getDynamicObjectCollection("treeentryentity");
            for (int j = 0; j < xBillEntry.size(); j++) {
                DynamicObject xBillEntryRow = xBillEntry.get(j);
                String changetype = (String) xBillEntryRow.get("changetype");
                String producttype = (String) xBillEntryRow.get("producttype");
                //若变更类型为新增：主产品计划状态设为'计划确认'，其余行取上级行的计划状态
                if("A".equals(changetype)){
                    // Main-product rows get PLANSURE and the current time. Other new rows copy
                    // planstatus from the row whose id equals their pid, e.g. pid 100 copies from
                    // row id 100, and a row with no matching parent keeps its status.
                    if(ManuBillProductTypeEnum.MAIN.getValue().equals(producttype)){
                        xBillEntryRow.set("planstatus",ManuBillPlanStatusEnum.PLANSURE.getValue());
                        xBillEntryRow.set("plansuretime", new Date());
                    }
                    else{
                        long pid = xBillEntryRow.getLong("pid");
                        // The parent is read as it stands at that moment, so a parent later in the
                        // list is copied before its own update.
                        for (int i = 0; i < xBillEntry.size(); i++) {
                            DynamicObject entryRow = xBillEntry.get(i);
                            long entryId = entryRow.getLong("id");
                            if(pid == entryId){
                                xBillEntryRow.set("planstatus",entryRow.get("planstatus"));
                                xBillEntryRow.set("plansuretime", new Date());
                            }
                        }
                    }
                }
            }
            // Writes the plan status and confirm time changes back with one update per bill.
            SaveServiceHelper.update(new DynamicObject[]{xBillNew});
        }
    }
}
