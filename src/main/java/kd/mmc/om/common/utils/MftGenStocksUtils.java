package kd.mmc.om.common.utils;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Quantities of component list (om_componentlist) rows.
 */
public class MftGenStocksUtils {

	/**
	 * @return the filters that pick valid component lists, as a mutable list
	 */
	public static List<QFilter> getStockFilter() {
		throw new UnsupportedOperationException("issue 7: MftGenStocksUtils.getStockFilter");
	}

	public static BigDecimal calculateStandQty(int precision, String qtyType, BigDecimal useRatio, BigDecimal orderQty,
			BigDecimal qtyNumerator, BigDecimal qtyDenominator) {
		throw new UnsupportedOperationException("issue 7: MftGenStocksUtils.calculateStandQty");
	}

	public static BigDecimal calculateDemadQty(int precision, boolean considerLoss, BigDecimal standQty,
			BigDecimal scrapRate, BigDecimal fixScrap, String wastageRateFormula) {
		throw new UnsupportedOperationException("issue 7: MftGenStocksUtils.calculateDemadQty");
	}

	public static BigDecimal aculActissueQty(DynamicObject stockEntry) {
		throw new UnsupportedOperationException("issue 7: MftGenStocksUtils.aculActissueQty");
	}

	public static BigDecimal aculCanSendQty(DynamicObject stockEntry) {
		throw new UnsupportedOperationException("issue 7: MftGenStocksUtils.aculCanSendQty");
	}

	public static BigDecimal aculUnSendQty(DynamicObject stockEntry) {
		throw new UnsupportedOperationException("issue 7: MftGenStocksUtils.aculUnSendQty");
	}

	public static BigDecimal aculOMUseQty(DynamicObject stockEntry, Object orderEntryId, DynamicObject transactionType) {
		throw new UnsupportedOperationException("issue 7: MftGenStocksUtils.aculOMUseQty");
	}

	public static BigDecimal aculWIPQty(DynamicObject stockEntry) {
		throw new UnsupportedOperationException("issue 7: MftGenStocksUtils.aculWIPQty");
	}
}
