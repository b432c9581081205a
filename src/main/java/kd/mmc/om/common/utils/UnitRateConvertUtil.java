package kd.mmc.om.common.utils;

import java.math.BigDecimal;

/**
 * Unit conversion rates of materials.
 */
public class UnitRateConvertUtil {

	/**
	 * @return the rate that turns a quantity of the material in fromUnit into toUnit
	 */
	public static BigDecimal getUnitRateConvert(Long materialId, Long fromUnitId, Long toUnitId) {
		throw new UnsupportedOperationException("issue 6: UnitRateConvertUtil.getUnitRateConvert");
	}
}
