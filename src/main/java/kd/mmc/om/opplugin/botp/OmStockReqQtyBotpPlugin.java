/*
 * After field mapping, sets the units and the quantity on each billentry row from its material.
 * Then, except for im_mdc_mftomreqapplybill targets, it fills the header's specialty and project
 * data. The header step uses the current user's mpdm_manuperson record and stops without changes
 * when the user has none.
 */
package kd.mmc.om.opplugin.botp;

import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 转换后按物料设置分录单位和数量，并带出专业及项目信息
 */
public class OmStockReqQtyBotpPlugin extends AbstractConvertPlugIn {
	@Override
	public void afterFieldMapping(AfterFieldMappingEventArgs e) {
		ExtendedDataEntity[] entities = e.getTargetExtDataEntitySet().FindByEntityKey("billentry");
		if(entities == null || entities.length==0) {
			return;
		}
		for (ExtendedDataEntity entity : entities) {
			DynamicObject dym = entity.getDataEntity();
			DynamicObject material = dym.getDynamicObject("material");
			if(material != null) {
				dym.set("unit", material.getDynamicObject("inventoryunit"));
				DynamicObject masterId = material.getDynamicObject("masterid");
				if(masterId != null) {
					dym.set("baseunit", masterId.getDynamicObject("baseunit"));
					// The secondary unit is replaced only when the master defines one.
					if (masterId.getDynamicObject("auxptyunit")!=null) {
						dym.set("unit2nd", masterId.getDynamicObject("auxptyunit"));
					}
					if(dym.getDynamicObject("unit") != null && dym.getDynamicObject("baseunit")!=null) {
						// Keys are compared with equals on the key objects. Differing units
						// convert the base quantity into the inventory unit; equal ones copy it,
						// and here a null base quantity is copied as null.
						if (!dym.getDynamicObject("unit").getPkValue()
								.equals(dym.getDynamicObject("baseunit").getPkValue())) {
							dym.set("qty", BillUnitAndQtytHelper.getDesQtyConv(masterId,
									dym.getDynamicObject("baseunit"), dym.getBigDecimal("baseqty"), dym.getDynamicObject("unit")));
						}else {
							dym.set("qty", dym.getBigDecimal("baseqty"));
						}
					}
				}
			}
		}
		
		String tgtMainType = getTgtMainType().toString();
		// The unit step above has already run for this target type; only the header step is
		// skipped.
		if(StringUtils.equals("im_mdc_mftomreqapplybill", tgtMainType)) {
			return;
		}
		ExtendedDataEntity[] entitys = e.getTargetExtDataEntitySet().FindByEntityKey(tgtMainType);
		
		Long currentUserId = UserServiceHelper.getCurrentUserId();
		DynamicObject manuPerson = BusinessDataServiceHelper.loadSingle("mpdm_manuperson","user,currentsection,professiona",
				new QFilter[] { new QFilter("user","=",currentUserId)});
		
		if(manuPerson==null) {
			return;
		}
		
		for (int i=0;i< entitys.length;i++) {
			ExtendedDataEntity entity = entitys[i];
			DynamicObject obj = entity.getDataEntity();
			DynamicObject professiona = obj.getDynamicObject("professiona");
			if(professiona==null) {
				// A specialty already on the bill is kept; only an empty one takes the person's
				// value.
				obj.set("professiona", manuPerson.get("professiona"));
			}
			DynamicObject bdproject = obj.getDynamicObject("bdproject");
			if(null!=bdproject){
				// The pmpd_project whose sysproject is the bill's project is set on the header and
				// on every entry row, replacing any mapped entry project.
				QFilter  projectQf = new QFilter("sysproject","=",bdproject.getPkValue());
				DynamicObject project = BusinessDataServiceHelper.loadSingle("pmpd_project", projectQf.toArray());
				obj.set("headproject", project);
				DynamicObjectCollection billentry = obj.getDynamicObjectCollection("billentry");
				for(DynamicObject entry:billentry) {
					entry.set("project",project);
				}
			}
		}

	}
}
