// Stand-in of the host platform: converts a quantity of a material from one unit to another.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class UnitConvertHelper {
	/**
	 * The quantity, held in srcUnit, in desUnit (both callers pass the target unit first), by the
	 * material's conversion, rounded to the target unit's precision; with no conversion the
	 * quantity as it is and a note in errorMsg.
	 */
	public static BigDecimal calculateNewQty(BigDecimal qty, long desUnitId, long srcUnitId, long materialId, StringBuilder errorMsg) {
		DynamicObject conv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
		if (qty == null || conv == null || conv.getBigDecimal("denominator").signum() == 0) {
			errorMsg.append("no conversion of material ").append(materialId).append(" from unit ").append(srcUnitId).append(" to ").append(desUnitId);
			return qty;
		}
		DynamicObject desUnit = Store.get().load("bd_measureunits", desUnitId);
		int precision = desUnit == null ? 10 : desUnit.getInt("precision");
		return qty.multiply(conv.getBigDecimal("numerator")).divide(conv.getBigDecimal("denominator"), precision, RoundingMode.HALF_UP);
	}
}
