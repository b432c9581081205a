/*
 * Pushes the record with id 601 from samples/convert.json with "28" and with "29", then reads back
 * the first im_mdc_omfeedbill or im_mdc_omreturnbill record the runner wrote. The checks cover
 * each row's unit, base unit, second unit and quantity, the project and professiona references,
 * and the link back to the source row.
 */
package kd.mmc.om.opplugin.botp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.mmc.om.opplugin.RunnerFixture;

/** Component lists (om_mftstock) pushed to the feed bill and the return bill (samples/convert.json). */
public class OmStockConvertQtyTest {
	/**
	 * Each test gets its own temporary copy of the sample, so a push in one test never shows up in
	 * another.
	 */
	private static RunnerFixture fixture() throws Exception {
		return new RunnerFixture(new String(Files.readAllBytes(Paths.get("samples/convert.json")), StandardCharsets.UTF_8));
	}

	/**
	 * Reference fields are stored as objects carrying an id, so this reads that id.
	 */
	private static long ref(JSONObject record, String field) {
		return record.getJSONObject(field).getLongValue("id");
	}

	@Test
	public void feedBillGetsUnitsQtySpecialityAndProject() throws Exception {
		RunnerFixture runner = fixture();
		// The extra "--user" and "7" words are passed to the runner after the rule and source ids.
		JSONObject result = runner.run("push", "28", "601", "--user", "7");
		assertTrue(result.toJSONString(), result.getBooleanValue("success"));
		JSONObject bill = runner.records("im_mdc_omfeedbill").getJSONObject(0);
		assertEquals(801, ref(bill, "professiona"));
		assertEquals(902, ref(bill, "headproject"));
		JSONArray rows = bill.getJSONArray("billentry");
		JSONObject boxed = rows.getJSONObject(0);
		assertEquals(2, ref(boxed, "unit"));
		assertEquals(1, ref(boxed, "baseunit"));
		assertEquals(3, ref(boxed, "unit2nd"));
		// Comparing toPlainString makes scale part of the check: the value must be exactly 2.50,
		// and 2.5 would fail.
		assertEquals("2.50", boxed.getBigDecimal("qty").toPlainString());
		// The second row's quantity must print as "5" with no decimals.
		assertEquals("5", rows.getJSONObject(1).getBigDecimal("qty").toPlainString());
		for (Object row : rows) {
			assertEquals(902, ref((JSONObject) row, "project"));
			assertEquals(601, ((JSONObject) row).getLongValue("srcbillid"));
		}
		// The first row's first link row must name source entry row 611.
		assertEquals(611, boxed.getJSONArray("billentry_lk").getJSONObject(0).getLongValue("billentry_lk_sid"));
	}

	@Test
	public void returnBillConvertsQtyAndKeepsRowsWithoutMaterial() throws Exception {
		RunnerFixture runner = fixture();
		// Only success is checked here; the three rows are then read straight from the stored
		// return bill.
		assertTrue(runner.run("push", "29", "601").getBooleanValue("success"));
		JSONArray rows = runner.records("im_mdc_omreturnbill").getJSONObject(0).getJSONArray("billentry");
		assertEquals("2.50", rows.getJSONObject(0).getBigDecimal("qty").toPlainString());
		// The second and third rows are expected to keep units 1 and 2, with quantities 5 and 7
		// printed without decimals.
		assertEquals(1, ref(rows.getJSONObject(1), "unit"));
		assertEquals("5", rows.getJSONObject(1).getBigDecimal("qty").toPlainString());
		assertEquals(2, ref(rows.getJSONObject(2), "unit"));
		assertEquals("7", rows.getJSONObject(2).getBigDecimal("qty").toPlainString());
	}
}
