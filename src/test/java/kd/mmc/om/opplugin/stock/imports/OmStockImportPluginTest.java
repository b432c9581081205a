/*
 * Imports component lists over the stored bills of the mftstock sample and checks what the stored
 * bills look like afterwards. From the import file, bill 200 is saved and one bill fails with the
 * status message. Bill 200's header and rows read back with the values asserted below, including
 * an added row with no standqty, and bill 300 stays in status B. The second case sends bill 300
 * with isinitbill false and expects it refused while bill 200 is saved.
 */
package kd.mmc.om.opplugin.stock.imports;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.mmc.om.opplugin.RunnerFixture;

/** Import of component lists over stored ones (samples/mftstock*.json). */
public class OmStockImportPluginTest {
	@Test
	public void onlyIdStatusAndRowFieldsAreImported() throws Exception {
		RunnerFixture runner = new RunnerFixture(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("samples/mftstock.json")), "UTF-8"));
		// Unlike the other import calls, this one passes a file path directly instead of going
		// through runner.file.
		JSONObject result = runner.run("import", "om_mftstock", "samples/mftstock-import.json");
		// saved is compared as text, so it must hold exactly the one id.
		assertEquals("[200]", result.getString("saved"));
		assertEquals(1, result.getIntValue("failed"));
		// Key 3 holds a list with a single message.
		assertEquals("[billstatus填写不正确，不允许直接导入非暂存状态的单据，请修改后重新导入。]", result.getJSONObject("messages").getString("3"));
		JSONObject bill = runner.record("om_mftstock", 200);
		assertEquals("CL-1", bill.getString("billno"));
		assertEquals("100", bill.getString("orderid"));
		assertEquals(91, bill.getJSONObject("bdproject").getIntValue("id"));
		// Row 0 is a stored row that the import touches.
		JSONObject kept = bill.getJSONArray("stockentry").getJSONObject(0);
		assertEquals(71, kept.getJSONObject("materialid").getIntValue("id"));
		assertEquals("1", kept.getString("qtytype"));
		assertEquals(20, kept.getIntValue("standqty"));
		assertEquals(16, kept.getIntValue("actissueqty"));
		// Row 2 is the row the import adds.
		JSONObject added = bill.getJSONArray("stockentry").getJSONObject(2);
		assertEquals(72, added.getJSONObject("materialid").getIntValue("id"));
		assertEquals("2", added.getString("qtytype"));
		// The added row carries no standqty, so get returns null.
		assertEquals(null, added.get("standqty"));
		// Bill 300 is not overwritten and keeps status B.
		assertEquals("B", runner.record("om_mftstock", 300).getString("billstatus"));
	}

	@Test
	public void anUninitialisedBillIsRejectedAtItsStartRow() throws Exception {
		RunnerFixture runner = new RunnerFixture(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("samples/mftstock.json")), "UTF-8"));
		// Bill 200 is sent without isinitbill, and bill 300 with isinitbill false.
		JSONObject result = runner.run("import", "om_mftstock", runner.file("[{'id': 200, 'billstatus': 'A', 'stockentry': [{'id': 2001}, {'id': 2002}]},"
				+ " {'id': 300, 'billstatus': 'A', 'isinitbill': false, 'stockentry': [{'id': 3001, 'standqty': 7}]}]"));
		assertEquals("[200]", result.getString("saved"));
		assertEquals(1, result.getIntValue("failed"));
		// Only key 3 appears, so bill 200 raised no message at all.
		assertEquals("{\"3\":[\"不允许导入未初始化的单据。\"]}", result.getString("messages"));
		assertEquals("B", runner.record("om_mftstock", 300).getString("billstatus"));
	}
}
