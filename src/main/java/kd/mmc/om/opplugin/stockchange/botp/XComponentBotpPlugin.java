/*
 * Guards and enriches pushes from outsourcing component lists. afterGetSourceData loads each
 * source list and its order one by one and throws on a missing, closed or unaudited order.
 * afterFieldMapping fills an empty header transaction type from the component lists named by the
 * stock entries. afterBuildDrawFilter limits drawing to sources with the bill's transaction type.
 */
package kd.mmc.om.opplugin.stockchange.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildDrawFilterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class XComponentBotpPlugin extends AbstractConvertPlugIn {

    private static final String OM_COMPONENT_LIST = "om_componentlist";
    private static final String PM_OM_PUR_ORDER_BILL = "pm_om_purorderbill";

    /**
     * 获取源单后的处理方法，获取源单后拒绝关闭 / 未审核的委外清单
     */
    @Override
    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
        super.afterGetSourceData(e);
        for (DynamicObject object : e.getSourceRows()) {
            if (object == null) {
                continue;
            }
            // The source row's first property value is used as the component list id. The list and
            // its order are each loaded singly, so every row costs two loads.
            DynamicObject componentList = BusinessDataServiceHelper.loadSingle(object.get(0), OM_COMPONENT_LIST);
            Long orderId = componentList.getLong("orderid");
            DynamicObject order = BusinessDataServiceHelper.loadSingle(orderId, PM_OM_PUR_ORDER_BILL);
            if (order == null) {
                String format = String.format(ResManager.loadKDString("委外组件清单%s没有关联的委外订单，无法下推。", "XComponentBotpPlugin_6",
                        "mmc-om-opplugin", new Object[0]), componentList.getString("billno"));
                ErrorCode ec = new ErrorCode("botp", format);
                throw new KDBizException(ec, new Object[0]);
            }
            // The closed check comes first, so an order that is both closed and unaudited is
            // reported as closed. Unlike InvOuterBotpPlugin, an order must pass both tests here.
            if ("B".equals(order.getString("closestatus"))) {
                String format = String.format(ResManager.loadKDString("委外组件清单%s关联的委外订单已关闭，无法下推。", "XComponentBotpPlugin_7",
                        "mmc-om-opplugin", new Object[0]), componentList.getString("billno"));
                ErrorCode ec = new ErrorCode("botp", format);
                throw new KDBizException(ec, new Object[0]);
            }
            if (!"C".equals(order.getString("billstatus"))) {
                String format = String.format(ResManager.loadKDString("委外组件清单%s关联的委外订单未审核，无法下推。", "XComponentBotpPlugin_8",
                        "mmc-om-opplugin", new Object[0]), componentList.getString("billno"));
                ErrorCode ec = new ErrorCode("botp", format);
                throw new KDBizException(ec, new Object[0]);
            }
        }
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        String tgtMainType = this.getTgtMainType().toString();
        ExtendedDataEntity[] entities = e.getTargetExtDataEntitySet().FindByEntityKey(tgtMainType);
        if(entities == null || entities.length == 0){
            return;
        }
        for(ExtendedDataEntity entity : entities){
            DynamicObject dyn = entity.getDataEntity();
            DynamicObject transactiontype = dyn.getDynamicObject("transactiontypeid");
            if(transactiontype == null){
                // Only headers that have no transaction type after mapping are filled.
                Object transDyn = setTransactionType(dyn);
                // A null result, from no stock entries or a component without a type, leaves the
                // header as it is.
                if(null == transDyn){
                    continue;
                }
                dyn.set("transactiontypeid",transDyn);
            }
        }
    }

    @Override
    public void afterBuildDrawFilter(AfterBuildDrawFilterEventArgs e) {
        //只允许下推事务类型与当前事务类型相同的单据
        DynamicObject transactionDyn = e.getTargetDataEntity().getDynamicObject("transactiontypeid");
        if(null != transactionDyn){
            // Draw candidates are limited to sources whose transactiontypeid equals the bill's.
            // Without a type, no filter is added.
            e.setPlugFilter(new QFilter("transactiontypeid","=", transactionDyn.getPkValue()));
        }
    }

    /**
     * Sets producttransid on every stock entry from its component list and returns the type of the
     * last entry. With mixed types, the header gets the last one.
     */
    private Object setTransactionType(DynamicObject dyn){
        Object transDyn = null;
        DynamicObjectCollection stockColls = dyn.getDynamicObjectCollection("stockentry");
        if(CollectionUtils.isEmpty(stockColls)){
            return null;
        }
        for (DynamicObject stockObj : stockColls) {
            // stockid is read as a string and parsed to a Long, then each entry's component list
            // is loaded separately.
            DynamicObject component =BusinessDataServiceHelper.loadSingle(Long.valueOf(stockObj.getString("stockid")), OM_COMPONENT_LIST);
            transDyn = component.getDynamicObject("transactiontypeid");
            stockObj.set("producttransid",transDyn);
        }
        return transDyn;
    }
}
