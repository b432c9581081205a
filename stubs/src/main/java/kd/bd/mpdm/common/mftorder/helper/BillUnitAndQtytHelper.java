// Stand-in of the master-data app: quantity conversion between a material's units.
package kd.bd.mpdm.common.mftorder.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class BillUnitAndQtytHelper {

	/**
	 * @return the quantity in the source unit converted to the target unit, rounded to its precision
	 */
	public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty,
			DynamicObject desUnit) {
		throw new UnsupportedOperationException("issue 4: BillUnitAndQtytHelper.getDesQtyConv");
	}
}
