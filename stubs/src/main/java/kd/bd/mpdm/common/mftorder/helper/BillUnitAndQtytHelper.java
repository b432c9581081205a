// Stand-in of the master-data app: quantity conversion between a material's units.
package kd.bd.mpdm.common.mftorder.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class BillUnitAndQtytHelper {

	/**
	 * By the material's unit conversion (BaseDataServiceHelper.getMUConv).
	 *
	 * @return the quantity in the source unit converted to the target unit, rounded to its precision
	 */
	public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty,
			DynamicObject desUnit) {
		DynamicObject conv = BaseDataServiceHelper.getMUConv((Long) material.getPkValue(), (Long) srcUnit.getPkValue(),
				(Long) desUnit.getPkValue());
		if (conv == null) {
			throw new IllegalStateException("no unit conversion of material " + material.getPkValue() + " from unit "
					+ srcUnit.getPkValue() + " to " + desUnit.getPkValue());
		}
		return srcQty.multiply(conv.getBigDecimal("numerator")).divide(conv.getBigDecimal("denominator"),
				desUnit.getInt("precision"), RoundingMode.HALF_UP);
	}
}
