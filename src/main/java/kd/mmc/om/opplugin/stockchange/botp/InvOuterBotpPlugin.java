/*
 * Checks and fills outsourced material issue and return bills pushed down from component lists.
 * afterBuildQueryParemeter adds considerminbatch to the source query. afterGetSourceData loads
 * each list's outsourcing order in two batch queries and rejects the push when an order is missing
 * or fails the status test. afterFieldMapping sets units and, when the source row asks for it,
 * rounds the base quantity up to whole minimum batches through reCalBaseqty. afterConvert then
 * derives the auxiliary quantity, lets a remote inventory service set header and entry properties,
 * and adjusts the posting date.
 */
package kd.mmc.om.opplugin.stockchange.botp;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.helper.CloseDateHelper;
import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.om.common.utils.UnitRateConvertUtil;

/**
 * 委外领料、委外退料
 */
public class InvOuterBotpPlugin extends AbstractConvertPlugIn {
    private static final String OM_COMPONENT_LIST = "om_componentlist";
    private static final String PM_OM_PUR_ORDER_BILL = "pm_om_purorderbill";
    /**
     * Maps target bill keys to localized bill names for error messages. Any other target falls
     * back to an empty string in the message.
     */
    private static Map<String,String> BILL_MAP =new HashMap<>();
    static{
        BILL_MAP.put("im_mdc_omproorder", ResManager.loadKDString("委外领料单","InvOuterBotpPlugin_4",
                "mmc-om-opplugin",new Object[0]));
        BILL_MAP.put("im_mdc_omreturnorder",ResManager.loadKDString("委外退料单","InvOuterBotpPlugin_5",
                "mmc-om-opplugin",new Object[0]));
    }
    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        // The added field is read in afterFieldMapping, through the field property map, from the
        // first convert-source row of each entry.
        e.addSrcField("considerminbatch");
    }

    /**
     * 获取源单后的处理方法，拒绝缺少关联委外订单或关联委外订单未审核的委外清单
     * @param e the e
     */
    @Override
    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
        super.afterGetSourceData(e);
        String name= this.getTgtMainType().getName();
        // Collects the ids of the non-null source rows into a set, so repeated ids are queried
        // once.
        Set<Object> stockIds = e.getSourceRows().stream()
                .filter(Objects::nonNull)
                .map(t -> t.get("id"))
                .collect(Collectors.toSet());
        Set<Long> orderIds = new HashSet<>();
        Map<Long, Object[]> stockIdMap = new HashMap<>();
        // One batch query maps each component list id to its order id and bill number and gathers
        // the order ids for the next query.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryOmComponentList", OM_COMPONENT_LIST,
                "id, orderid, billno", new QFilter[]{new QFilter("id", "in", stockIds)}, null)) {
            for (Row row : dataSet) {
                stockIdMap.put(row.getLong("id"), new Object[]{row.getLong("orderid"), row.getString("billno")});
                orderIds.add(row.getLong("orderid"));
            }
        }
        Map<Long, String[]> orderIdMap = new HashMap<>();
        // A second batch query fetches the close status and bill status of every referenced order,
        // keyed by order id.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryPmOmPurOrderBill", PM_OM_PUR_ORDER_BILL,
                "id, closestatus, billstatus", new QFilter[]{new QFilter("id", "in", orderIds)}, null)) {
            for (Row row : dataSet) {
                orderIdMap.put(row.getLong("id"), new String[]{row.getString("closestatus"), row.getString("billstatus")});
            }
        }
        for (DynamicObject object : e.getSourceRows()) {
            if (object != null) {
                Long orderid = (Long) stockIdMap.get(object.getLong("id"))[0];
                String billno = (String) stockIdMap.get(object.getLong("id"))[1];
                // An order id that the second query did not return means the list has no usable
                // order. The first such row throws, and the whole push stops.
                if (!orderIdMap.containsKey(orderid)) {
                    String format = String.format(
                            ResManager.loadKDString("委外组件清单%1$s缺少关联的委外订单，无法下推%2$s。", "InvOuterBotpPlugin_6",
                                     "mmc-om-opplugin" , new Object[0]),
                            billno,BILL_MAP.get(name)==null?"":BILL_MAP.get(name));
                    ErrorCode ec = new ErrorCode("botp", format);
                    throw new KDBizException(ec, new Object[0]);
                }
                String closestatus = orderIdMap.get(orderid)[0];
                String billstatus = orderIdMap.get(orderid)[1];
                // The row passes when closestatus is "B" or billstatus is "C". For example,
                // closestatus "A" with billstatus "B" throws, while closestatus "B" passes
                // whatever the bill status.
                if ("B".equals(closestatus) || "C".equals(billstatus)) {

                } else {
                    String format = String.format(
                            ResManager.loadKDString("委外组件清单%1$s关联的委外订单不为审核，无法下推%2$s。", "InvOuterBotpPlugin_7",
                                     "mmc-om-opplugin", new Object[0]),
                            billno,BILL_MAP.get(name)==null?"":BILL_MAP.get(name));
                    ErrorCode ec = new ErrorCode("botp", format);
                    throw new KDBizException(ec, new Object[0]);
                }
            }
        }
    }

    /**
     * 字段映射后的处理方法
     * 设置默认单位
     *
     * @param e the e
     */
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        // Works on entry-level targets keyed "billentry". Entries without a material are left
        // untouched.
        ExtendedDataEntity[] entities = e.getTargetExtDataEntitySet().FindByEntityKey("billentry");
        // 更新后的字段对象与字段属性
        Map<String, DynamicProperty> fldProperties = e.getFldProperties();
        if (entities == null || entities.length == 0) {
            return;
        }
        for (ExtendedDataEntity entity : entities) {
            DynamicObject dym = entity.getDataEntity();
            DynamicObject material = dym.getDynamicObject("material");
            if (material == null) {
                continue;
            }
            // 设置单位
            entity.getDataEntity().set("unit", material.getDynamicObject("inventoryunit"));
            DynamicObject masterId = material.getDynamicObject("masterid");
            if (masterId != null) {
                DynamicProperty dynamicProperty = fldProperties.get("considerminbatch");
                // Only the first source row of the entry supplies the considerminbatch flag.
                List<DynamicObject> srcRows=(List<DynamicObject>)entity.getValue("ConvertSource");
                DynamicObject srcEntry=srcRows.get(0);
                if (dynamicProperty != null) {
                    boolean considerMinBatch = (boolean) dynamicProperty.getValue(srcEntry);
                    if (considerMinBatch) {
                        // 考虑最小批量,重新计算基本数量
                        reCalBaseqty(masterId,dym);
                    }
                }
                if (masterId.getDynamicObject("auxptyunit") != null) {
                    // 设置辅助生产单位
                    entity.getDataEntity().set("unit2nd", masterId.getDynamicObject("auxptyunit"));
                }
            }
        }
    }

    /**
     * 根据最小批量的转化重新计算基本数量
     * mdc、委外领料单，基本计量
     * @param masterId
     * @param dym
     */
    private void reCalBaseqty(DynamicObject masterId, DynamicObject dym){
        // The recalculation applies only when the target is im_mdc_omproorder or
        // im_mdc_omfeedorder. Other targets keep the mapped quantities.
        String tgtMainType= this.getTgtMainType().toString();
        HashSet<String> billnames=new HashSet<>();
        billnames.add("im_mdc_omproorder");
        billnames.add("im_mdc_omfeedorder");
        if(!billnames.contains(tgtMainType)){
            return;
        }
        Object masterIdPkValue = masterId.getPkValue();
        DynamicObject baseunit= dym.getDynamicObject("baseunit");
        // The base unit's precision becomes the scale of the new quantity, and precisionaccount is
        // passed as the rounding mode of the final divide.
        int precision=baseunit.getInt("precision");
        int precisionaccount=baseunit.getInt("precisionaccount");
        QFilter materialInfoFilter = new QFilter("masterid", "=", masterIdPkValue);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("query_bd_materialmftinfo",
                "bd_materialmftinfo", "minbatchnum,minbatchunit",
                materialInfoFilter.toArray(), null)) {
            // Every matching manufacturing info row is applied in turn, each reading the baseqty left
            // by the previous one.
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                // A missing minimum batch defaults to 1, and a missing batch unit defaults to the
                // material's base unit.
                BigDecimal minBatch = next.getBigDecimal("minbatchnum") == null ? BigDecimal.ONE :next.getBigDecimal("minbatchnum");
                Long minBatchUnit =next.getLong("minbatchunit")==null? (Long)masterId.getDynamicObject("baseunit").getPkValue():next.getLong("minbatchunit");
                // The conversion goes from the minimum-batch unit to the bill's base unit. One
                // batch unit equals numerator/denominator base units.
                DynamicObject muConv = BaseDataServiceHelper.getMUConv((Long) masterIdPkValue, minBatchUnit, (Long) baseunit.getPkValue());
                // With no conversion, a zero numerator or a zero minimum batch the divisor below
                // would be zero, so that row is skipped.
                if (muConv == null || muConv.getInt("numerator") == 0 || minBatch.signum() == 0) {
                    continue;
                }
                //基本数量
                BigDecimal baseqty = dym.getBigDecimal("baseqty");
                //按照最小批量计算，基本计量下需要多少个最小批量
                BigDecimal multy = baseqty.multiply(new BigDecimal(muConv.getInt("denominator"))).divide(minBatch.multiply(new BigDecimal(muConv.getInt("numerator"))), 0, RoundingMode.CEILING.ordinal());
                //再根据最小批量，转化为基本计量数量
                BigDecimal newBaseQty = multy.multiply(minBatch).multiply(new BigDecimal(muConv.getInt("numerator"))).divide(new BigDecimal(muConv.getInt("denominator")), precision,precisionaccount);
                //重新设置基本数量
                dym.set("baseqty",newBaseQty);
                // qty is recomputed from the new base quantity into the entry's own unit, so the
                // two quantities stay consistent.
                dym.set("qty", BillUnitAndQtytHelper.getDesQtyConv(masterId, baseunit, newBaseQty, dym.getDynamicObject("unit")));
            }
        }
    }


    /**
     * 单据正式下推成功后的处理方法
     * 计算辅助数量，设置单据属性并调整过账日期
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        // For entries whose material has an auxiliary production unit, qtyunit2nd is baseqty times
        // the base-to-auxiliary rate. This uses the base quantity as it stands after any
        // minimum-batch rounding in field mapping.
        ExtendedDataEntity[] entities = e.getTargetExtDataEntitySet().FindByEntityKey("billentry");
        for (ExtendedDataEntity entity : entities) {
            DynamicObject dym = entity.getDataEntity();
            DynamicObject material = dym.getDynamicObject("material");
            if (material == null) {
                continue;
            }
            DynamicObject masterId = material.getDynamicObject("masterid");
            if (masterId != null && masterId.getDynamicObject("auxptyunit") != null) {
                BigDecimal unitRateConvert = UnitRateConvertUtil.getUnitRateConvert(
                        masterId.getLong("id"), masterId.getDynamicObject("baseunit").getLong("id"), masterId.getDynamicObject("auxptyunit").getLong("id"));
                entity.getDataEntity().set("qtyunit2nd", (entity.getDataEntity().getBigDecimal("baseqty").multiply(unitRateConvert)));
            }
        }

        String tgtMainType = this.getTgtMainType().toString();
        // Each header entity of the target bill type is handled separately.
        ExtendedDataEntity[] entitys = e.getTargetExtDataEntitySet().FindByEntityKey(tgtMainType);
        for (int i = 0; i < entitys.length; ++i) {
            ExtendedDataEntity entity = entitys[i];
            DynamicObject obj = entity.getDataEntity();
            DynamicObjectCollection entrycols= obj.getDynamicObjectCollection("billentry");
            DynamicObject result=null;
            // The inventory service is called only for bills that have entries, so result stays
            // null otherwise.
            if (!entrycols.isEmpty()) {
                result = setProp(tgtMainType,obj,entrycols);
            }
            if(result!=null) {
                // supplyowner, settlecurrency and the whole billentry collection are replaced with
                // the service's values.
                obj.set("supplyowner", result.get("supplyowner"));
                obj.set("settlecurrency", result.get("settlecurrency"));
                obj.set("billentry", result.get("billentry"));
            }

            //下推后过账日期调整
            CloseDateHelper.initBookDate(tgtMainType,obj,this.getSrcMainType());
        }
    }
    /**
     * 调用库存服务设置单据属性
     * @param tgtMainType 单据实体标识
     * @param carrierTempDO 单据对象
     * @param entryCollection 分录集合
     * @return 服务返回的单据对象
     */
    private DynamicObject setProp(String tgtMainType,DynamicObject carrierTempDO,DynamicObjectCollection entryCollection){
        DynamicObject result = null;
        try {
            // Calls the setProp method of the "MdcCheckMftorderService" service, addressed as
            // "scmc" and "im", passing the target type, the bill and its entries. The returned
            // object is used as a bill.
            result = (DynamicObject) DispatchServiceHelper.invokeBizService("scmc", "im", "MdcCheckMftorderService",
                    "setProp", new Object[]{tgtMainType,carrierTempDO, entryCollection});
        } catch (Exception ex) {
            // Any failure is rethrown as a KDException whose error code carries the message, or
            // toString() when there is none.
            throw new KDException(ex, new ErrorCode("MdcCheckMftorderService", ex.getMessage() != null ? ex.getMessage() : ex.toString()), new Object[0]);
        }
        return result;
    }
}
