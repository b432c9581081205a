/*
 * Validator run when a change bill is saved or submitted. It rejects bills with no entry rows.
 * When the organisation's om_xmftstock parameter ismftorderctrlbusexe is on, it also rejects bills
 * whose entries share a source entry id with another om_xmftorder bill whose billstatus is not C.
 * Each bill gets a fresh row list, which checkExistsUnauditChange fills; all flagged rows are then
 * reported together in one message.
 */
package kd.mmc.om.opplugin.xommftorder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 委外工单变更单，保存提交校验插件
 */
public class XOmMftOrderSaveAndSubmitOnAddVaOp extends AbstractValidator {

    @Override
    public void validate() {
        for (int i = 0; i < dataEntities.length; i++) {
            List<Integer> commonCheckList = new ArrayList<>();
            DynamicObject xMftorderchange = dataEntities[i].getDataEntity();
            //校验单据体行不能为空
            DynamicObjectCollection xMftEntry = xMftorderchange.getDynamicObjectCollection("treeentryentity");
            if (xMftEntry.getRowCount() <= 0) {
                this.addErrorMessage(dataEntities[i], ResManager.loadKDString("\u53d8\u66f4\u5355\u5206\u5f55\u4e3a\u7a7a\uff0c\u4fdd\u5b58\u5931\u8d25\u3002",
                    "XOmMftOrderSaveAndSubmitOnAddVaOp_0", "mmc-om-opplugin", new Object[0]));
            }
            //获取组织的应用参数
            Map<String, Object> pmAppParameterMap = MPDMMftGenStocksUtils.getPmAppParameterMap((Long)xMftorderchange.getDynamicObject("org").getPkValue(), "om_xmftstock");
            // A missing parameter counts as false, so the source-entry check only produces an
            // error when the parameter is present and true, although the query below still runs
            // either way.
            Boolean isMftOrderCtrlBusExe = pmAppParameterMap.get("ismftorderctrlbusexe") != null ? (boolean)pmAppParameterMap.get("ismftorderctrlbusexe") : false;
            //校验是否存在未审核委外变更单
            checkExistsUnauditChange(xMftEntry, commonCheckList);
            if (isMftOrderCtrlBusExe && !commonCheckList.isEmpty()) {
                // The list's toString fills %s, e.g. [1, 3] when the first and third entries match
                // another bill.
                this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("\u7b2c%s\u884c\u5206\u5f55\u5b58\u5728\u672a\u5ba1\u6838\u7684\u53d8\u66f4\u5355\u3002",
                    "XOmMftOrderSaveAndSubmitOnAddVaOp_1", "mmc-om-opplugin", new Object[0]), commonCheckList.toString()));
            }
        }

    }

    /**
     * 方法描述:校验是否存在未审核委外变更单
     *
     * @param entry 分录
     * @param rowList   行号
     * @return : void
     */
    private void checkExistsUnauditChange(DynamicObjectCollection entry, List<Integer> rowList) {
        int entrycount = entry.getRowCount();
        for (int i = 0; i < entrycount; i++) {
            DynamicObject entryRow = entry.get(i);
            Object srcBillEntryId = entryRow.get("srcbillentryid");
            // Rows without a source entry id are skipped, since there is nothing to compare
            // against.
            if (!StringUtils.isBlank(srcBillEntryId)) {
                QFilter filter = new QFilter("treeentryentity.srcbillentryid", "=", srcBillEntryId);
                filter.and(new QFilter("billstatus", "!=", "C"));
                // Excluding this row's own id keeps a bill that is already saved from matching
                // itself; flagged rows are recorded as position plus one.
                filter.and(new QFilter("treeentryentity.id", "!=", entryRow.getPkValue()));
                boolean exists = QueryServiceHelper.exists("om_xmftorder", new QFilter[] {filter});
                if (exists) {
                    rowList.add(i + 1);
                }
            }
        }
    }

}
