/*
 * Clears the suppliertop field on every imported row, then hands the rows to the inherited stock
 * change import save, so no saved bill keeps a supplier value from the import file.
 */
package kd.mmc.om.opplugin.stockchange.imports;

import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.List;

import kd.bd.mpdm.opplugin.stockchange.StockChangeImportTplOp;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;

public class OmStockChangeImportOp extends StockChangeImportTplOp {

	@Override
	protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
		// This must run before super.save so that the data being saved already has suppliertop set
		// to null.
		defaultSupData(rowdatas);
		return super.save(rowdatas, logger);
	}

	
	// 清空供应商信息
	private void defaultSupData(List<ImportBillData> rowdatas) {
		Iterator<ImportBillData> iterator = rowdatas.iterator();
		while (iterator.hasNext()) {
			ImportBillData rowdata = iterator.next();
			JSONObject data = rowdata.getData();
			data.put("suppliertop", null);
		}
	}

}
