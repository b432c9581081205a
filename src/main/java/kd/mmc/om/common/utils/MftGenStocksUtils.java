package kd.mmc.om.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Quantities of component list (om_componentlist) rows.
 */
public class MftGenStocksUtils {

	private static final BigDecimal HUNDRED = BigDecimal.valueOf(100L);

	/**
	 * @return the filters that pick valid component lists, as a mutable list: only audited lists
	 *         may be changed
	 */
	public static List<QFilter> getStockFilter() {
		// The list is mutable so callers can add their own filters to it.
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("billstatus", "=", "C"));
		return filters;
	}

	/**
	 * Standard quantity: numerator / denominator x use ratio per unit of product; a fixed quantity
	 * type (B) does not scale with the order quantity, the others do.
	 */
	public static BigDecimal calculateStandQty(int precision, String qtyType, BigDecimal useRatio, BigDecimal orderQty,
			BigDecimal qtyNumerator, BigDecimal qtyDenominator) {
		// A zero denominator yields zero instead of an ArithmeticException in the division below.
		if (qtyDenominator.signum() == 0) {
			return BigDecimal.ZERO.setScale(precision);
		}
		// Ten decimals are kept until the end, so rounding happens once. E.g. 1 x 2 / 3 =
		// 0.6666666667, times order qty 3 = 2.0000000001, which is 2.00 at precision 2.
		BigDecimal qty = qtyNumerator.multiply(useRatio).divide(qtyDenominator, 10, RoundingMode.HALF_UP);
		if (!"B".equals(qtyType)) {
			qty = qty.multiply(orderQty);
		}
		return qty.setScale(precision, RoundingMode.HALF_UP);
	}

	/**
	 * Demand quantity: the standard quantity, plus the loss when the transaction type considers it:
	 * formula A standqty x (1 + scrap rate) + fixed scrap, formula B standqty / (1 - scrap rate) +
	 * fixed scrap; the scrap rate is a percentage.
	 */
	public static BigDecimal calculateDemadQty(int precision, boolean considerLoss, BigDecimal standQty,
			BigDecimal scrapRate, BigDecimal fixScrap, String wastageRateFormula) {
		if (!considerLoss) {
			return standQty.setScale(precision, RoundingMode.HALF_UP);
		}
		// A scrap rate of 5 means 5%, so rate 0.05.
		BigDecimal rate = scrapRate.divide(HUNDRED, 10, RoundingMode.HALF_UP);
		BigDecimal qty;
		if ("A".equals(wastageRateFormula)) {
			// Formula A: 100 x 1.05 = 105, plus fixed scrap 2 gives 107.
			qty = standQty.multiply(BigDecimal.ONE.add(rate));
		} else {
			BigDecimal rest = BigDecimal.ONE.subtract(rate);
			// Formula B: 100 / 0.95 = 105.2631578947, plus 2 gives 107.26 at precision 2. At a
			// rate of 100% or more the standard quantity is kept instead of dividing by zero or by
			// a negative.
			qty = rest.signum() <= 0 ? standQty : standQty.divide(rest, 10, RoundingMode.HALF_UP);
		}
		return qty.add(fixScrap).setScale(precision, RoundingMode.HALF_UP);
	}

	/** Issued quantity of the row: what was picked for it (a row not yet on a list has none). */
	public static BigDecimal aculActissueQty(DynamicObject stockEntry) {
		return stockEntry.getBigDecimal("actissueqty");
	}

	/** Quantity that may still be sent: the upper limit (extraratioqty) less the net issued quantity, not below zero. */
	public static BigDecimal aculCanSendQty(DynamicObject stockEntry) {
		// E.g. limit 12, issued 10, rejected 3, fed 1: the net is 8, so 4 may still be sent. A
		// negative result comes back as 0.
		return positive(stockEntry.getBigDecimal("extraratioqty").subtract(netIssued(stockEntry)));
	}

	/** Quantity not yet sent: the demand less the net issued quantity, not below zero. */
	public static BigDecimal aculUnSendQty(DynamicObject stockEntry) {
		return positive(stockEntry.getBigDecimal("demandqty").subtract(netIssued(stockEntry)));
	}

	/** Quantity consumed on the order entry, as the master-data app computes it for a component list row. */
	public static BigDecimal aculOMUseQty(DynamicObject stockEntry, Object orderEntryId, DynamicObject transactionType) {
		// The order entry id must be a Long or null; any other type fails the cast.
		return MPDMMftGenStocksUtils.aculUseQty(stockEntry, (Long) orderEntryId, transactionType, "om_mftorder");
	}

	/** Work in process, as the master-data app computes it for a component list row (its useqty already set). */
	public static BigDecimal aculWIPQty(DynamicObject stockEntry) {
		return MPDMMftGenStocksUtils.aculWIPQty(stockEntry);
	}

	/** Issued less rejected plus fed, as the validators compare it. */
	private static BigDecimal netIssued(DynamicObject stockEntry) {
		return stockEntry.getBigDecimal("actissueqty").subtract(stockEntry.getBigDecimal("rejectedqty"))
				.add(stockEntry.getBigDecimal("feedingqty"));
	}

	/**
	 * Negatives clamp to zero. Zero and positive values come back unchanged.
	 */
	private static BigDecimal positive(BigDecimal qty) {
		return qty.signum() < 0 ? BigDecimal.ZERO : qty;
	}
}
