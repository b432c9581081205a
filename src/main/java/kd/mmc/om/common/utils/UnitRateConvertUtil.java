package kd.mmc.om.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Unit conversion rates of materials.
 */
public class UnitRateConvertUtil {

	/**
	 * @return the rate that turns a quantity of the material in fromUnit into toUnit; 1 when the
	 *         material has no conversion between them
	 */
	public static BigDecimal getUnitRateConvert(Long materialId, Long fromUnitId, Long toUnitId) {
		DynamicObject conv = BaseDataServiceHelper.getMUConv(materialId, fromUnitId, toUnitId);
		// No conversion, or a zero on either side, falls back to 1 so the quantity passes through
		// unchanged.
		if (conv == null || conv.getBigDecimal("numerator").signum() == 0 || conv.getBigDecimal("denominator").signum() == 0) {
			return BigDecimal.ONE;
		}
		// E.g. 1/3 gives 0.3333333333, and 12/1 gives 12 once trailing zeros are stripped.
		return conv.getBigDecimal("numerator").divide(conv.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP).stripTrailingZeros();
	}
}
