/*
 * Fills settleorg on each target bill from its bizorg. For each business org it asks
 * OrgUnitServiceHelper for the company and loads that company as a bos_org record. Results are
 * cached per plugin instance, so bills that share a business org cost one lookup.
 */
package kd.mmc.om.opplugin.stockchange.botp;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class StockOrgBotpPlugin extends AbstractConvertPlugIn {

    /**
     * Settlement orgs cached for this conversion only; keys are the bizorg objects themselves, so
     * hits depend on DynamicObject equality.
     */
    private final Map<DynamicObject,DynamicObject> orgMap = new HashMap<>();

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        String tgtMainType = this.getTgtMainType().toString();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(tgtMainType);
        for (int i = 0; i < entitys.length; ++i) {
            ExtendedDataEntity entity = entitys[i];
            // Null slots in the entity array are skipped.
            if (entity == null) {continue;}
            setOrg(entity);
        }
    }

    private void setOrg (ExtendedDataEntity entity) {
        DynamicObject obj = entity.getDataEntity();
        DynamicObject bizOrg = obj.getDynamicObject("bizorg");
        if (bizOrg != null) {
            // Only the first bill with a given bizorg triggers the company lookup and the load.
            // Later bills reuse the cached record.
            if(!orgMap.containsKey(bizOrg)){
                Long bizOrgId = (Long) bizOrg.getPkValue();
                Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(bizOrgId, Boolean.FALSE, Boolean.TRUE);
                Object settleOrgId = null;
                if (map != null) {
                    // The settlement org id is the "id" entry of the returned company map. With no
                    // map it stays null.
                    settleOrgId = map.get("id");
                }
                orgMap.put(bizOrg,BusinessDataServiceHelper.loadSingle((Long) settleOrgId, "bos_org"));
            }
            obj.set("settleorg", orgMap.get(bizOrg));
        }
    }
}
