/*
 * Sets units and quantities on outsourcing stock bills during conversion. afterBuildQueryParemeter
 * adds two source fields, and afterFieldMapping fills each entry's stock, base and second units
 * from the material. afterConvert then works on each entry: when the first source row has
 * considerminbatch set, reCalBaseqty rounds the base quantity up to whole minimum batches and
 * derives qty from it, and the second-unit quantity is worked out afterwards. A second pass over
 * the bill headers sets the settlement currency from the organisation's base currency and applies
 * the inventory scheme's owner type and default inventory type and status. It then fills in the
 * book date.
 */
package kd.mmc.om.opplugin.botp;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.helper.CloseDateHelper;
import kd.bd.mpdm.business.helper.InvBillBotpHelper;
import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 委外加工出库单计量单位插件
 */
public class OMStockUnitBotpPlugin extends AbstractConvertPlugIn {

    private static final Log logger = LogFactory.getLog(OMStockUnitBotpPlugin.class);

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        // afterConvert looks up "considerminbatch" in the field property map. When this source
        // field is not queried, that lookup returns null and the minimum batch rounding is
        // skipped.
        e.addSrcField("considerminbatch");
        e.addSrcField("baseqty");
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        // The key "billentry" returns the entry rows of all target bills together, not grouped by
        // bill.
        ExtendedDataEntity[] entities = e.getTargetExtDataEntitySet().FindByEntityKey("billentry");
        if(entities==null || entities.length==0) return;
        for (ExtendedDataEntity entity : entities) {
            DynamicObject material = entity.getDataEntity().getDynamicObject("material");
            if(material != null){
                // The stock unit is always overwritten with the material's inventory unit, even
                // when that unit is null.
                entity.getDataEntity().set("unit", material.getDynamicObject("inventoryunit"));
                DynamicObject masterId = material.getDynamicObject("masterid");
                if(masterId != null){
                    DynamicObject baseunit = masterId.getDynamicObject("baseunit");
                    entity.getDataEntity().set("baseunit", baseunit);
                    // The second unit is only overwritten when the master has an auxiliary unit.
                    // Otherwise the mapped value stays.
                    if(masterId.getDynamicObject("auxptyunit")!=null){
                        entity.getDataEntity().set("unit2nd", masterId.getDynamicObject("auxptyunit"));
                    }
                }
            }
        }
    }

    /**
     * Only runs for the three target types listed; any other type returns at once with both
     * baseqty and qty unchanged. One minimum batch in base units is
     * minBatch*numerator/denominator, and baseqty is rounded up to a whole number of batches. For
     * example, qty 25, minBatch 10, numerator 1 and denominator 1 give ceil(2.5)=3 batches, so
     * baseqty becomes 30. With qty 25, minBatch 2 and numerator 12, 25/24 rounds up to 2 batches,
     * so baseqty becomes 48.
     */
    private void reCalBaseqty(DynamicObject masterId,DynamicObject dym) {
        String tgtMainType = getTgtMainType().toString();
        HashSet<String> billnames = new HashSet<>();
        String field = "baseqty",unit="baseunit";
        billnames.add("im_mdc_mftomreqapplybill");
        billnames.add("im_mdc_omoutbill");
        billnames.add("im_mdc_omfeedbill");
        if (!billnames.contains(tgtMainType)) return;
        Object masterIdPkValue = masterId.getPkValue();
        DynamicObject useUnit = dym.getDynamicObject(unit);
        // useUnit is the entry's base unit, because unit holds "baseunit". Its precision becomes
        // the result scale, and its precisionaccount is passed to divide as the rounding mode.
        int precision = useUnit.getInt("precision");
        int precisionaccount = useUnit.getInt("precisionaccount");
        QFilter materialInfoFilter = new QFilter("masterid", "=", masterIdPkValue);
        // Every row returned for the master is applied in turn, and each one rounds the baseqty
        // left by the row before it.
        try(DataSet dataSet = QueryServiceHelper.queryDataSet("query_bd_materialmftinfo", "bd_materialmftinfo", "minbatchnum,minbatchunit", materialInfoFilter.toArray(),null)) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                // A missing minimum batch counts as 1, so the quantity is only rounded up to whole
                // minimum batch units.
                BigDecimal minBatch = next.getBigDecimal("minbatchnum") == null ? BigDecimal.ONE : next.getBigDecimal("minbatchnum");
                // When no minimum batch unit is set, the entry's base unit is used, so the
                // conversion is from base unit to base unit.
                Long minBatchUnit = next.getLong("minbatchunit") == null ? (Long) dym.getDynamicObject("baseunit").getPkValue() : next.getLong("minbatchunit");
                DynamicObject muConv = BaseDataServiceHelper.getMUConv((Long) masterIdPkValue, minBatchUnit, (Long)useUnit.getPkValue());
                // A zero minimum batch or numerator would divide by zero below, so that conversion
                // is skipped.
                if (muConv != null && muConv.getInt("numerator") != 0 && minBatch.signum() != 0)
                {
                    BigDecimal qty = dym.getBigDecimal(field);
                    // The division uses scale 0 with ROUND_CEILING, so the batch count is a whole
                    // number rounded toward positive infinity.
                    BigDecimal multy = qty.multiply(new BigDecimal(muConv.getInt("denominator"))).divide(minBatch.multiply(new BigDecimal(muConv.getInt("numerator"))),0, BigDecimal.ROUND_CEILING);
                    BigDecimal newBaseQty = multy.multiply(minBatch).multiply(new BigDecimal(muConv.getInt("numerator"))).divide(new BigDecimal(muConv.getInt("denominator")),precision,precisionaccount);
                    //设为最小批量单位向上取整之后的数量
                    dym.set(field,newBaseQty);
                }
            }
        }
        //基本单位，基本数量 转化为库存单位，库存单位数量
        if(dym.getDynamicObject("unit")!=null&&dym.getDynamicObject("baseunit")!=null)
        {
            if(!dym.getDynamicObject("unit").getPkValue().equals(dym.getDynamicObject("baseunit").getPkValue())){
                dym.set("qty", BillUnitAndQtytHelper.getDesQtyConv(masterId, dym.getDynamicObject("baseunit"),dym.getBigDecimal("baseqty"),dym.getDynamicObject("unit")));
            }
            else {
                dym.set("qty", dym.getBigDecimal("baseqty"));
            }
        }
        // The audited quantities copy the final qty and baseqty. The unpicked quantities are these
        // minus the quantities already used out, with null counted as zero. For example, auditqty
        // 30 and useoutqty 5 give unpickqty 25.
        if ("im_mdc_mftomreqapplybill".equals(tgtMainType)) {
            dym.set("auditqty", dym.getBigDecimal("qty"));
            dym.set("auditbaseqty", dym.getBigDecimal("baseqty"));
            BigDecimal useoutqty = dym.getBigDecimal("useoutqty") == null ? BigDecimal.ZERO : dym.getBigDecimal("useoutqty");
            BigDecimal useoutbaseqty = dym.getBigDecimal("useoutbaseqty") == null ? BigDecimal.ZERO : dym.getBigDecimal("useoutbaseqty");
            dym.set("unpickqty", dym.getBigDecimal("auditqty").subtract(useoutqty));
            dym.set("unpickbaseqty", dym.getBigDecimal("auditbaseqty").subtract(
                    useoutbaseqty));
        }
    }
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        // This pass works on the entries of all target bills together. Entries with no material or
        // master are skipped entirely.
        ExtendedDataEntity[] entities = e.getTargetExtDataEntitySet().FindByEntityKey("billentry");
        Map<String, DynamicProperty> fldProperties = e.getFldProperties();

        for (ExtendedDataEntity entity : entities) {
            DynamicObject dym = entity.getDataEntity();
            DynamicObject material = entity.getDataEntity().getDynamicObject("material");
            if(material== null) continue;
            DynamicObject masterId = material.getDynamicObject("masterid");
            if(masterId==null) continue;

            DynamicProperty dynamicProperty = fldProperties.get("considerminbatch");
            DynamicProperty baseqtyProperty = fldProperties.get("baseqty");
            // Only the first source row is read. When several source rows are merged into one
            // entry, the first row alone decides whether rounding applies.
            List<DynamicObject> srcRows = (List<DynamicObject>)entity.getValue("ConvertSource");
            DynamicObject srcEntry = srcRows.get(0);
            if(dynamicProperty!=null)
            {
                boolean considerMinBatch = (Boolean)dynamicProperty.getValue(srcEntry);
                if(considerMinBatch)
                {
                    reCalBaseqty(masterId, dym);
                }
            }
            //set第二基本单位数量。
            // 计量接口
            if(masterId.getDynamicObject("auxptyunit")!=null){
                BigDecimal baseQty = entity.getDataEntity().getBigDecimal("baseqty");
                long auxptyUnitId = masterId.getDynamicObject("auxptyunit").getLong("id");
                long baseUnitId = masterId.getDynamicObject("baseunit").getLong("id");
                long id = masterId.getLong("id");
                // A new StringBuilder is passed and its contents are never read here.
                entity.getDataEntity().set("qtyunit2nd", UnitConvertHelper.calculateNewQty(baseQty, auxptyUnitId, baseUnitId, id, new StringBuilder()));
            }
        }
        // The second pass works on bill headers. The sets gather distinct organisation and scheme
        // ids so that each one is looked up only once.
        String tgtMainType = getTgtMainType().toString();
        ExtendedDataEntity[] entitys = e.getTargetExtDataEntitySet().FindByEntityKey(tgtMainType);
        Set<Long> orgIds = new HashSet<>(entitys.length);
        Set<Long> invSchemeIds = new HashSet<>(entitys.length);
        for (int i = 0; i < entitys.length; i++) {
            DynamicObject obj = entitys[i].getDataEntity();
            if (obj.getDynamicObject("org") != null) {
                orgIds.add(obj.getDynamicObject("org").getLong("id"));
            }
            // 判断是否有方案字段
            if (obj.getDynamicObjectType().getProperties().containsKey("invscheme") && obj.getDynamicObject("invscheme") != null) {
                invSchemeIds.add(obj.getDynamicObject("invscheme").getLong("id"));
            }
        }
        // 获取汇率参数
        Map<Long, Long> currencyMap = new HashMap<>(128);
        if (CollectionUtils.isNotEmpty(orgIds)) {
            for (Long orgId : orgIds) {
                // Maps each organisation id to the "baseCurrencyID" entry of its currency and
                // exchange rate table.
                currencyMap.put(orgId, InvBillBotpHelper.getCurrencyAndExRateTable(orgId).get("baseCurrencyID"));
            }
        }
        // 获取本位币币别
        Set<Long> baseCurrencyIds = new HashSet<>(currencyMap.values());
        QFilter filter = new QFilter("id", "in", baseCurrencyIds);
        // The currencies are loaded in one call and then looked up by the id held in currencyMap.
        Map<Object, DynamicObject> bdCurrency = BusinessDataServiceHelper.loadFromCache("bd_currency", new QFilter[]{filter});
        // 获取库存数据类型以及库存状态方案
        Map<Object, DynamicObject> invSchemeMap = InvBillBotpHelper.getInvScheme(invSchemeIds);
        for (int i = 0; i < entitys.length; i++) {
            ExtendedDataEntity entity = entitys[i];
            DynamicObject obj = entity.getDataEntity();
            DynamicObject org = obj.getDynamicObject("org");
            if (org != null) {
                Long currencyId = currencyMap.get(org.getLong("id"));
                obj.set("settlecurrency", bdCurrency.get(currencyId));
            }
            // 判断是否有方案字段
            if (obj.getDynamicObjectType().getProperties().containsKey("invscheme") && obj.getDynamicObject("invscheme") != null) {
                DynamicObjectCollection billEntry = obj.getDynamicObjectCollection("billentry");
                // The scheme is looked up by the bill's invscheme primary key in the map built
                // from invSchemeIds.
                DynamicObject invScheme = invSchemeMap.get(obj.getDynamicObject("invscheme").getPkValue());
                // 设置供应商类型
                obj.set("supplyownertype", invScheme.get("outownertype"));
                // 获取默认库存数据类型
                DynamicObjectCollection outInvTypeEntry = invScheme.getDynamicObjectCollection("outinvtypeentry");
                // The first default inventory type is applied to each row below.
                List<DynamicObject> outinvtypeisdefault = outInvTypeEntry.stream()//转换成流
                        .filter(row -> row.getBoolean("outinvtypeisdefault"))//过滤
                        .collect(Collectors.toList());
                // 设置库存状态类型
                DynamicObjectCollection outInvStatusEntry = invScheme.getDynamicObjectCollection("outinvstatusentry");
                List<DynamicObject> outinvstatusisdefault = outInvStatusEntry.stream()//转换成流
                        .filter(row -> row.getBoolean("outinvstatusisdefault"))//过滤
                        .collect(Collectors.toList());
                // Every entry gets the scheme's owner type. The inventory type and status are only
                // set when the scheme has a default row, so without one the mapped values stay.
                for (DynamicObject dynamicObject : billEntry) {
                    dynamicObject.set("outownertype", invScheme.get("outownertype"));
                    if (CollectionUtils.isNotEmpty(outinvtypeisdefault)) {
                        dynamicObject.set("outinvtype", outinvtypeisdefault.get(0).get("outinvtype"));
                    }
                    if (CollectionUtils.isNotEmpty(outinvstatusisdefault)) {
                        dynamicObject.set("outinvstatus", outinvstatusisdefault.get(0).get("outinvstatus"));
                    }
                }
            }
            //初始化账簿日期
            CloseDateHelper.initBookDate(tgtMainType,obj, getSrcMainType());
        }
    }

}
