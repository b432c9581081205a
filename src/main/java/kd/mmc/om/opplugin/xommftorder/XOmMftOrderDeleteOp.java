/*
 * Deletes the change logs of the change bills being deleted, inside the operation's transaction.
 * onPreparePropertys asks for the treeentryentity entries to be loaded. beginOperationTransaction
 * then collects each bill's primary key and passes the list to one filtered delete on
 * om_xmftorderlog, matched by xbillid.
 */
package kd.mmc.om.opplugin.xommftorder;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 委外工单变更单删除插件
 */
public class XOmMftOrderDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fields = e.getFieldKeys();
        fields.add("treeentryentity");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] xMftOrderChangeBills = e.getDataEntities();
        // Each bill adds exactly one id, so the list is sized to the bill count; primary keys are
        // read as Long.
        List<Long> xMftOrderIds = new ArrayList<>(xMftOrderChangeBills.length);
        for (int i = 0; i < xMftOrderChangeBills.length; i++) {
            DynamicObject xMftOrderChangeBill = xMftOrderChangeBills[i];
            Long xMftOrderId = (Long)xMftOrderChangeBill.getPkValue();
            xMftOrderIds.add(xMftOrderId);
        }
        //删除委外工单变更日志
        deleteXMftOrderChangeLogByXMftOrderIds(xMftOrderIds);
    }

    private void deleteXMftOrderChangeLogByXMftOrderIds(List<Long> xMftOrderIds) {
        // A single in-filter removes the logs of all bills in one call rather than one delete per
        // bill.
        QFilter mftOrderLogFilter = new QFilter("xbillid","in", xMftOrderIds);
        DeleteServiceHelper.delete("om_xmftorderlog", mftOrderLogFilter.toArray());
    }
}
