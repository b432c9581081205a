/*
 * Pushes the component lists 71, 72 and 73 from samples/stockout.json with "25", "26", "27" and
 * "30", and reads the "targets" array that the runner returns. The checks cover header settlement
 * fields, units and converted quantities, and owner and keeper types on the rows. For "26" they
 * also cover the failure messages for the lists with ids 72 and 73.
 */
package kd.mmc.om.opplugin.botp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.mmc.om.opplugin.RunnerFixture;

/** Component lists pushed to stock-out, requisition and purchase bills (samples/stockout.json). */
public class OmStockOutPushTest {

	/**
	 * Every call writes a fresh temporary copy, so each push starts from the unchanged sample.
	 */
	private static RunnerFixture runner() throws Exception {
		return new RunnerFixture(new String(Files.readAllBytes(Paths.get("samples/stockout.json")), "UTF-8"));
	}

	/**
	 * This uses compareTo, so scale is ignored: "30" also matches 30.00.
	 */
	private static void assertQty(String expected, JSONObject row, String field) {
		assertEquals(field, 0, new BigDecimal(expected).compareTo(row.getBigDecimal(field)));
	}

	private static long id(JSONObject record, String field) {
		return record.getJSONObject(field).getLongValue("id");
	}

	@Test
	public void outBillGetsUnitsSchemeTypesAndOwners() throws Exception {
		// Two source ids give two target bills, and both are checked below.
		JSONArray bills = runner().run("push", "25", "71", "72").getJSONArray("targets");
		JSONObject bill = bills.getJSONObject(0);
		assertEquals(7, id(bill, "settlecurrency"));
		assertEquals(1, id(bill, "settleorg"));
		assertEquals("bos_org", bill.getString("supplyownertype"));
		assertNotNull(bill.get("bookdate"));
		JSONArray rows = bill.getJSONArray("billentry");
		assertQty("30", rows.getJSONObject(0), "baseqty");
		assertQty("15", rows.getJSONObject(0), "qtyunit2nd");
		assertEquals(12, id(rows.getJSONObject(1), "unit"));
		assertQty("2", rows.getJSONObject(1), "qty");
		JSONObject row = rows.getJSONObject(0);
		assertEquals(86, id(row, "outinvstatus"));
		assertEquals("bos_org", row.getString("outownertype"));
		assertEquals("bd_supplier", row.getString("outkeepertype"));
		assertEquals(95, id(row, "outkeeper"));
		assertEquals(96, id(row, "owner"));
		assertEquals(95, id(row, "keeper"));
		// The second bill's first row must carry the same outkeeper 95 and owner 96 as the first
		// bill.
		row = bills.getJSONObject(1).getJSONArray("billentry").getJSONObject(0);
		assertEquals(95, id(row, "outkeeper"));
		assertEquals(96, id(row, "owner"));
	}

	@Test
	public void purchasedListNeedsAnAuditedPurchaseOrder() throws Exception {
		RunnerFixture runner = runner();
		JSONObject row = runner.run("push", "26", "71").getJSONArray("targets").getJSONObject(0).getJSONArray("billentry").getJSONObject(0);
		assertEquals("bos_org", row.getString("outownertype"));
		assertEquals("bd_supplier", row.getString("outkeepertype"));
		// Pushing 72 must fail with a message naming ST-2. Pushing 73 on the same fixture gives a
		// different message, naming ST-3.
		JSONObject unaudited = runner.run("push", "26", "72");
		assertFalse(unaudited.getBooleanValue("success"));
		assertEquals("请确保（ST-2）关联的采购订单已审核。", unaudited.getString("message"));
		assertEquals("未查询到与[ST-3]关联的采购订单。", runner.run("push", "26", "73").getString("message"));
	}

	@Test
	public void requisitionGetsConvertedQuantitiesAndTheOrgCurrency() throws Exception {
		// The second bill is expected to have no settlecurrency at all.
		JSONArray bills = runner().run("push", "27", "71", "73").getJSONArray("targets");
		assertEquals(7, id(bills.getJSONObject(0), "settlecurrency"));
		assertNull(bills.getJSONObject(1).get("settlecurrency"));
		JSONObject row = bills.getJSONObject(0).getJSONArray("billentry").getJSONObject(1);
		assertEquals(12, id(row, "unit"));
		assertQty("2", row, "qty");
		assertQty("2", row, "auditqty");
		// unpickqty 2 against unpickbaseqty 24 means a ratio of 12 base units per unit in unit 12.
		assertQty("2", row, "unpickqty");
		assertQty("24", row, "unpickbaseqty");
	}

	@Test
	public void purchaseListGetsPartnerAndOrderOrg() throws Exception {
		// bizpartner and org are read as plain longs, not as reference objects with an id.
		JSONObject bill = runner().run("push", "30", "71").getJSONArray("targets").getJSONObject(0);
		assertEquals(97, bill.getLongValue("bizpartner"));
		assertEquals(3, bill.getLongValue("org"));
	}
}
