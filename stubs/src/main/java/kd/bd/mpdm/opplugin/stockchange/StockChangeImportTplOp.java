// Stand-in of the master-data app: the template import of stock change bills.
package kd.bd.mpdm.opplugin.stockchange;

import java.util.List;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;

public class StockChangeImportTplOp extends BatchImportPlugin {

	/**
	 * Stores the rows through the save operation.
	 */
	@Override
	protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
		throw new UnsupportedOperationException("issue 7: StockChangeImportTplOp.save");
	}
}
