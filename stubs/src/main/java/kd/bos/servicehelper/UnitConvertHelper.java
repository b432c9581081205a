// Stand-in of the host platform: converts a quantity of a material from one unit to another.
package kd.bos.servicehelper;

import java.math.BigDecimal;

public class UnitConvertHelper {
	public static BigDecimal calculateNewQty(BigDecimal srcQty, long srcUnitId, long desUnitId, long materialId, StringBuilder errorMsg) {
		throw new UnsupportedOperationException("issue 6: unit conversion of material " + materialId + " from unit " + srcUnitId + " to " + desUnitId);
	}
}
