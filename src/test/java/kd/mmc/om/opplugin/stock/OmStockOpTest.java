/*
 * Runs save, audit and unaudit of component lists 200 and 300 from the mftstock sample, in some
 * cases edited by text replacement. Save recomputes used and in-process quantities and fills
 * warehouse and location. Audit creates one pur_modulelist per entry whose purchase order is
 * audited, and fails with the service's text when creation fails. Unaudit deletes the created list
 * and returns the bill to status A. When a linked list has issued components, unaudit is refused
 * and both the status and the list stay.
 */
package kd.mmc.om.opplugin.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.mmc.om.opplugin.RunnerFixture;

/** Save, audit and unaudit of component lists (samples/mftstock.json). */
public class OmStockOpTest {
	/**
	 * Reads the sample afresh on each call, so every fixture starts from the file as stored.
	 */
	static String sample() throws Exception {
		return new String(Files.readAllBytes(Paths.get("samples/mftstock.json")), "UTF-8");
	}

	/**
	 * Reads one entry of a stored bill by its position, after the operation has run.
	 */
	private static JSONObject row(RunnerFixture runner, long bill, int index) throws Exception {
		return runner.record("om_mftstock", bill).getJSONArray("stockentry").getJSONObject(index);
	}

	@Test
	public void saveRecomputesQuantitiesAndFillsWarehouses() throws Exception {
		RunnerFixture runner = new RunnerFixture(sample());
		assertTrue(runner.run("op", "om_mftstock", "save", "200", "300").getBooleanValue("success"));
		// 20 per 10 products, 4 stocked in: 8 used; 15 - 1 + 2 - 8 - 1 in process
		assertEquals(0, row(runner, 200, 0).getBigDecimal("useqty").compareTo(new java.math.BigDecimal(8)));
		assertEquals(0, row(runner, 200, 0).getBigDecimal("wipqty").compareTo(new java.math.BigDecimal(7)));
		// Row 0 gets warehouse 21 and location 31, and row 1 gets warehouse 22.
		assertEquals(21, row(runner, 200, 0).getJSONObject("warehouseid").getIntValue("id"));
		assertEquals(31, row(runner, 200, 0).getJSONObject("location").getIntValue("id"));
		assertEquals(22, row(runner, 200, 1).getJSONObject("warehouseid").getIntValue("id"));
		// Bill 300's first row reads back with useqty 9.
		assertEquals(9, row(runner, 300, 0).getIntValue("useqty"));
	}

	@Test
	public void auditPushesOnlyEntriesWithAnAuditedPurchaseOrder() throws Exception {
		RunnerFixture runner = new RunnerFixture(sample());
		assertTrue(runner.run("op", "om_mftstock", "audit", "200", "300").getBooleanValue("success"));
		JSONArray lists = runner.records("pur_modulelist");
		// Only the entry with an audited purchase order yields a collaborative list, the one on
		// order entry 1001.
		assertEquals(1, lists.size());
		assertEquals(1001, lists.getJSONObject(0).getJSONObject("orderentryid").getIntValue("id"));
	}

	@Test
	public void auditPushesEveryEntryOfOneAuditedPurchaseOrder() throws Exception {
		// Adds entry 4002 to the same purchase order, linked to order entry 1002. Both entries of
		// that one audited order are then pushed.
		RunnerFixture runner = new RunnerFixture(sample().replace("\"billentry_lk_sid\": 1001}]}", "\"billentry_lk_sid\": 1001}]}, "
				+ "{\"id\": 4002, \"billentry_lk\": [{\"id\": 4102, \"billentry_lk_sid\": 1002}]}"));
		assertTrue(runner.run("op", "om_mftstock", "audit", "200", "300").getBooleanValue("success"));
		assertEquals(2, runner.records("pur_modulelist").size());
	}

	@Test
	public void auditFailsWhenTheServiceFails() throws Exception {
		// Swaps the reference id beside baseqty 10 from 11 to 12, which makes the creation service
		// fail.
		RunnerFixture runner = new RunnerFixture(sample().replace("\"id\": 11}, \"baseqty\": 10", "\"id\": 12}, \"baseqty\": 10"));
		JSONObject result = runner.run("op", "om_mftstock", "audit", "200");
		assertFalse(result.getBooleanValue("success"));
		// The text after the fixed prefix comes from the service's own error, so only its start is
		// compared.
		assertTrue(RunnerFixture.messages(result).startsWith("委外组将清单对应的协同组件清单生成失败：the supplier of order entry 1001"));
	}

	@Test
	public void unauditDeletesTheCollaborativeList() throws Exception {
		RunnerFixture runner = new RunnerFixture(sample());
		// Audits first so there is a collaborative list to delete. This result is not checked.
		runner.run("op", "om_mftstock", "audit", "200");
		assertTrue(runner.run("op", "om_mftstock", "unaudit", "200").getBooleanValue("success"));
		assertEquals(0, runner.records("pur_modulelist").size());
		assertEquals("A", runner.record("om_mftstock", 200).getString("billstatus"));
	}

	@Test
	public void unauditIsRefusedWhenComponentsWereIssued() throws Exception {
		// Stores list 600 on order entry 1001 with actissueqty 2, and sets bill 200 to status C so
		// the unaudit applies.
		RunnerFixture runner = new RunnerFixture(sample().replace("\"pm_purorderbill\": [", "\"pur_modulelist\": [{\"id\": 600, \"billno\": \"PML-1\", "
				+ "\"orderentryid\": {\"$ref\": \"om_mftorder.treeentryentity\", \"id\": 1001}, \"entryentity\": [{\"id\": 601, \"actissueqty\": 2}]}],"
				+ "\"pm_purorderbill\": [").replace("\"billstatus\": \"A\", \"isinitbill\"", "\"billstatus\": \"C\", \"isinitbill\""));
		JSONObject result = runner.run("op", "om_mftstock", "unaudit", "200");
		// The refusal joins the fixed prefix with the list's number and the reason.
		assertEquals("反审核失败，存在关联的协同组件清单，pur_modulelist PML-1 has issued components\n", RunnerFixture.messages(result));
		assertEquals("C", runner.record("om_mftstock", 200).getString("billstatus"));
		// The list survives the refused unaudit.
		assertEquals(1, runner.records("pur_modulelist").size());
	}
}
