/*
 * Fills the settlement organisation of each target bill after field mapping. It takes the company
 * that OrgUnitServiceHelper returns for the bill's "bizorg" and loads that company's bos_org
 * record. Bills without a bizorg keep whatever settleorg the mapping gave them.
 */
package kd.mmc.om.opplugin.botp;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OMStockOrgBotpPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        String tgtMainType = getTgtMainType().toString();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(tgtMainType);
        // Null entries in the found array are skipped.
        for (int i = 0; i < entitys.length; i++) {
            ExtendedDataEntity entity = entitys[i];
            if (entity != null) {
                setOrg(entity);
            }
        }
    }

    private void setOrg(ExtendedDataEntity entity) {
        DynamicObject obj = entity.getDataEntity();
        DynamicObject bizOrg = obj.getDynamicObject("bizorg");
        if (bizOrg != null) {
            Long bizOrgId = (Long) bizOrg.getPkValue();
            Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(bizOrgId, Boolean.FALSE, Boolean.TRUE);
            Object settleOrgId = null;
            if (map != null) {
                // The company id is read from the "id" key of the returned map. It stays null when
                // the helper returns no map.
                settleOrgId = map.get("id");
            }
            // Only the "id" field of the organisation is loaded, which is enough to set the
            // reference.
            obj.set("settleorg", BusinessDataServiceHelper.loadSingle(settleOrgId, "bos_org", "id"));
        }
    }
}
