/*
 * After field mapping, each generated bill header gets the base currency of the company that owns
 * its org as its settlement currency, and every billentry row has its unpicked quantities
 * recomputed. afterFieldMapping drives both steps. setCurrency resolves the currency through
 * getCurrencyAndExRateTable and then loads the currency record from cache. If no company, no
 * accounting info or no base currency is found, settlecurrency keeps its mapped value.
 */
package kd.mmc.om.opplugin.botp;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.collections.MapUtils;

public class StockOrgCurrencyBotpPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        //单据实体
        String tgtMainType = getTgtMainType().toString();

        //单据实体类型
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(tgtMainType);
        // Headers are found by the target main entity key, so each element is one generated bill.
        for (int i = 0; i < entitys.length; i++) {
            //用于描述数据实体（DynamicObject）具有的扩展数据。
            ExtendedDataEntity entity = entitys[i];
            if (entity != null){
                //目标单据数据
                DynamicObject obj = entity.getDataEntity();

                //设置结算币别
                setCurrency(obj, obj.getDynamicObject("org").getLong("id"));

                for (DynamicObject object : obj.getDynamicObjectCollection("billentry")) {
                    // Unpicked quantity is the planned quantity still to be picked: auditqty 10
                    // with useoutqty 4 gives unpickqty 6. The base quantities follow the same
                    // rule.
                    object.set("unpickqty",object.getBigDecimal("auditqty").subtract(object.getBigDecimal("useoutqty")));//未领料数量=审核（预计领料）数量-已领料数量
                    object.set("unpickbaseqty",object.getBigDecimal("auditbaseqty").subtract(object.getBigDecimal("useoutbaseqty")));//未领料单位数量=预计领料单位数量-已领料单位数量
                }
            }
        }
    }

    /**
     *  设置会计主体，根据主业务组织从单据头带出会计主体.
     * @param obj 单据头
     */
    private void setOrg(DynamicObject obj){
        // 会计主体不带出时，则根据主业务组织取所属公司
        //主业务组织
        DynamicObject bizOrg = obj.getDynamicObject("org");
        if (bizOrg != null){
            //获取组织 id
            Long bizOrgId = (Long) bizOrg.getPkValue();
            Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(bizOrgId, Boolean.FALSE, Boolean.TRUE);
            Object settleOrgId = null;
            if (map != null){
                settleOrgId = map.get("id");
            }
            obj.set("accountorg", BusinessDataServiceHelper.loadSingle(settleOrgId, "bos_org", "id"));
        }
    }


    /**
     * 按组织的本位币设置单据结算币别
     * @param obj 单据头
     * @param orgId 组织id
     */
    private void setCurrency(DynamicObject obj, Long orgId) {

        //调方法获得单据默认币别
        Map<String, Long> currencyinfo = getCurrencyAndExRateTable(orgId);
        Map<Long, Long> currencyMap = new HashMap<Long, Long>(128);


        // An empty map means no company or accounting info was found for the org, and the header
        // keeps its mapped currency.
        if (null == currencyinfo || MapUtils.isEmpty(currencyinfo)) {
            return;
        }

        Long currency = currencyinfo.get("baseCurrencyID");
        // A missing or zero base currency id counts as unset.
        if (currency == null || currency.equals(0L)) {
            return;
        }

        // The map holds only this org's entry, so the id filter below matches at most one
        // currency.
        currencyMap.put(orgId, currency);

        Set<Long> baseCurrencyIds = new HashSet<>(currencyMap.values());

        // 过滤系统存在币别，删去系统不存在币别
        QFilter filter = new QFilter("id", "in", baseCurrencyIds);
        // Loading by id confirms the currency exists in bd_currency. An empty result leaves the
        // header unchanged.
        Map<Object, DynamicObject> bdCurrency = BusinessDataServiceHelper.loadFromCache("bd_currency", new QFilter[] {filter});
        if (!MapUtils.isEmpty(bdCurrency)){
            Long currencyId = currencyMap.get(orgId);
            obj.set("settlecurrency", bdCurrency.get(currencyId));

        }
    }



    /**
     * Returns the accounting info of the company that owns orgId, which setCurrency reads under
     * baseCurrencyID. It returns an immutable empty map when orgId is 0, when no company is found,
     * or when the company has no accounting info.
     */
    public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
        //主组织id = 0
        if(orgId!= 0) {
            Map<String, Object> mapOrg = OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true);

            if (mapOrg != null && mapOrg.get("id") != null) {
                Map<String, Long> map = BaseDataServiceHelper.getBaseAccountingInfo((Long) mapOrg.get("id"));

                //判断如果存在对应本位币id，则返回该map
                if (map != null && map.size() != 0) {
                    return map;
                }
            }
        }

        //不存在则返回空map
        return Collections.emptyMap();
    }
}
