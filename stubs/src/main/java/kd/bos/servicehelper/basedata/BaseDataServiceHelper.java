// Stand-in of the host platform: master-data lookups: unit conversions of a material, a company's accounting info.
package kd.bos.servicehelper.basedata;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class BaseDataServiceHelper {
	public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
		throw new UnsupportedOperationException("issue 6: unit conversion record of material " + materialId + " from unit " + srcUnitId + " to " + desUnitId);
	}

	public static Map<String, Long> getBaseAccountingInfo(Long companyId) {
		throw new UnsupportedOperationException("issue 6: base currency of company " + companyId);
	}
}
