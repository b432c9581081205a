/*
 * Runs save, submit, audit and import of change bills against component list 601 (CL-001) from the
 * stockchange sample, usually edited by text replacement. Save fills the change rows from the
 * list, or refuses when the named list is missing. Submit marks the list as changed and warns when
 * demand falls below the issued amount, but is refused while the list is unaudited. Audit
 * overwrites the changed list row, appends the added one, and links the added change row to it; it
 * is refused when the order is closed. Import leaves suppliertop present but null.
 */
package kd.mmc.om.opplugin.stockchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.mmc.om.opplugin.RunnerFixture;

/** Stock changes of the audited component list CL-001 (samples/stockchange.json). */
public class StockChangeOpTest {
	/**
	 * The change bill to save, passed as a file path.
	 */
	private static final String BILL = "samples/stockchange-bill.json";

	private static String sample() throws Exception {
		return new String(Files.readAllBytes(Paths.get("samples/stockchange.json")), StandardCharsets.UTF_8);
	}

	private static RunnerFixture fixture(String from, String to) throws Exception {
		return new RunnerFixture(sample().replace(from, to));
	}

	/**
	 * Compares with compareTo, so 26.4 also matches 26.40 whatever scale is stored.
	 */
	private static void assertQty(String expected, JSONObject row, String field) {
		assertEquals(0, new BigDecimal(expected).compareTo(row.getBigDecimal(field)));
	}

	private static JSONObject row(JSONObject bill, int index) {
		return bill.getJSONArray("stockentry").getJSONObject(index);
	}

	@Test
	public void saveFillsTheLeadRowsFromTheList() throws Exception {
		RunnerFixture runner = fixture("", "");
		assertTrue(runner.run("save", "om_xxcomponentlist", BILL).getBooleanValue("success"));
		JSONObject bill = runner.records("om_xxcomponentlist").getJSONObject(0);
		assertEquals(31L, bill.getJSONObject("transactiontypeid").getLongValue("id"));
		JSONObject changed = row(bill, 0);
		// Row 0 changes list row 6011, and its quantities come back filled as below.
		assertEquals("6011", changed.getString("stockentryid"));
		assertQty("30", changed, "standqty");
		assertQty("34", changed, "demandqty");
		assertQty("26.4", changed, "cansendqty");
		assertQty("17", changed, "useqty");
		JSONObject added = row(bill, 1);
		// Row 1 is an added row. It gets list id 601 as text and order entry 5011.
		assertEquals("601", added.getString("stockid"));
		assertEquals(5011L, added.getJSONObject("entryorderentryid").getLongValue("id"));
		assertQty("4", added, "demandqty");
	}

	@Test
	public void aRowOnAMissingListIsRefused() throws Exception {
		// Renaming the list's number in the sample leaves the bill's stockno pointing at no list,
		// so rows 1 and 2 both fail.
		RunnerFixture runner = fixture("CL-001", "CL-009");
		JSONObject result = runner.run("save", "om_xxcomponentlist", BILL);
		assertFalse(result.getBooleanValue("success"));
		assertTrue(RunnerFixture.messages(result).contains("第[1, 2]行委外组件清单不存在。"));
		// Nothing is saved when any row fails.
		assertEquals(0, runner.records("om_xxcomponentlist").size());
	}

	@Test
	public void submitMarksTheListAndWarnsOfDemandBelowIssued() throws Exception {
		RunnerFixture runner = fixture("", "");
		// In the bill, qtynumerator 3 becomes 0.5, so row 1's demand ends below the issued
		// quantity.
		String bill = runner.file(new String(Files.readAllBytes(Paths.get(BILL)), StandardCharsets.UTF_8).replace("\"qtynumerator\": 3", "\"qtynumerator\": 0.5"));
		// successPkIds holds the saved id, and index 0 is the only bill.
		long id = runner.run("save", "om_xxcomponentlist", bill).getJSONArray("successPkIds").getLongValue(0);
		JSONObject result = runner.run("op", "om_xxcomponentlist", "submit", String.valueOf(id));
		assertTrue(result.getBooleanValue("success"));
		// A warning that does not stop the submit.
		assertEquals("第[1]行需求数量小于已领数量。\n", RunnerFixture.messages(result));
		// Submit sets ischanged on the list and moves the bill to status B.
		assertTrue(runner.record("om_mftstock", 601).getBooleanValue("ischanged"));
		assertEquals("B", runner.record("om_xxcomponentlist", id).getString("billstatus"));
	}

	@Test
	public void submitOnAnUnauditedListIsRefused() throws Exception {
		// The list goes from status C to B, and a stored change 701 in status A is added with
		// demandqty 20.
		RunnerFixture runner = new RunnerFixture(withChange(sample().replace("\"CL-001\", \"billstatus\": \"C\"",
				"\"CL-001\", \"billstatus\": \"B\""), "A", "'demandqty': 20"));
		JSONObject result = runner.run("op", "om_xxcomponentlist", "submit", "701");
		assertFalse(result.getBooleanValue("success"));
		assertEquals("第[1]行对应的组件清单未审核。\n", RunnerFixture.messages(result));
		assertEquals("A", runner.record("om_xxcomponentlist", 701).getString("billstatus"));
		// The refused submit leaves ischanged unset.
		assertFalse(runner.record("om_mftstock", 601).getBooleanValue("ischanged"));
	}

	@Test
	public void auditAppendsAndOverwritesListRows() throws Exception {
		RunnerFixture runner = fixture("", "");
		// Save, submit and audit run in order on the same bill. The submit result is not checked.
		long id = runner.run("save", "om_xxcomponentlist", BILL).getJSONArray("successPkIds").getLongValue(0);
		runner.run("op", "om_xxcomponentlist", "submit", String.valueOf(id));
		assertTrue(runner.run("op", "om_xxcomponentlist", "audit", String.valueOf(id)).getBooleanValue("success"));
		JSONObject list = runner.record("om_mftstock", 601);
		// Audit clears ischanged again.
		assertFalse(list.getBooleanValue("ischanged"));
		JSONArray rows = list.getJSONArray("stockentry");
		// List row 6011 is overwritten in place and one new row is appended, giving two rows.
		assertEquals(2, rows.size());
		assertQty("34", rows.getJSONObject(0), "demandqty");
		// The overwritten row takes the warehouse from the change row.
		assertEquals(82L, rows.getJSONObject(0).getJSONObject("warehouseid").getLongValue("id"));
		assertEquals(202L, rows.getJSONObject(1).getJSONObject("materialid").getLongValue("id"));
		JSONObject added = row(runner.record("om_xxcomponentlist", id), 1);
		// The added change row records seq 2, the seq of its new list row.
		assertEquals(2, added.getIntValue("stockentryseq"));
		JSONObject link = added.getJSONArray("stockentry_lk").getJSONObject(0);
		// Its link row points at the id of the appended list row and, as text, at list 601.
		assertEquals(rows.getJSONObject(1).getLongValue("id"), link.getLongValue("stockentry_lk_sid"));
		assertEquals("601", link.getString("stockentry_lk_sbillid"));
	}

	@Test
	public void aRowWithoutAListIsPassedOverOnSubmitAndAudit() throws Exception {
		RunnerFixture runner = fixture("", "");
		// Inserts a leading row with stockno and stockentryseq but no stockid, written with single
		// quotes inside the double-quoted file.
		String bill = runner.file(new String(Files.readAllBytes(Paths.get(BILL)), StandardCharsets.UTF_8).replace("\"stockentry\": [",
				"'stockentry': [{'stockno': 'CL-001', 'stockentryseq': '1', 'materialid': {'$ref': 'bd_material', 'id': 201}},"));
		String id = runner.run("save", "om_xxcomponentlist", bill).getJSONArray("successPkIds").getString(0);
		assertTrue(runner.run("op", "om_xxcomponentlist", "submit", id).getBooleanValue("success"));
		assertTrue(runner.run("op", "om_xxcomponentlist", "audit", id).getBooleanValue("success"));
		// With the inserted row at the front, the added row moves from index 1 to 2.
		JSONObject added = row(runner.record("om_xxcomponentlist", Long.parseLong(id)), 2);
		// It still gets exactly one link, so the row without a list did not stop the audit.
		assertEquals(1, added.getJSONArray("stockentry_lk").size());
	}

	@Test
	public void auditOnAClosedOrderIsRefused() throws Exception {
		// The order's closestatus becomes B, and a stored change 701 in status B carries
		// qtynumerator 9.
		RunnerFixture runner = new RunnerFixture(withChange(sample().replace("\"closestatus\": \"A\"", "\"closestatus\": \"B\""),
				"B", "'qtynumerator': 9"));
		JSONObject result = runner.run("op", "om_xxcomponentlist", "audit", "701");
		assertFalse(result.getBooleanValue("success"));
		assertEquals("第[1]行委外订单未审核或已关闭。\n", RunnerFixture.messages(result));
		// The list row keeps qtynumerator 2, and no row is appended.
		assertEquals(2, runner.record("om_mftstock", 601).getJSONArray("stockentry").getJSONObject(0).getIntValue("qtynumerator"));
		assertEquals(1, runner.record("om_mftstock", 601).getJSONArray("stockentry").size());
	}

	@Test
	public void importClearsTheTopSupplier() throws Exception {
		RunnerFixture runner = fixture("", "");
		// Both bills of the import file are saved.
		JSONObject result = runner.run("import", "om_xxcomponentlist", "samples/stockchange-import.json");
		assertEquals(2, result.getJSONArray("saved").size());
		for (Object bill : runner.records("om_xxcomponentlist")) {
			// containsKey and a null value together mean suppliertop is written as null, not left
			// out.
			assertTrue(((JSONObject) bill).containsKey("suppliertop"));
			assertNull(((JSONObject) bill).get("suppliertop"));
		}
	}

	/** The sample with a stored change bill 701 in the given status: one type-B row on list 601 row 6011. */
	private static String withChange(String sample, String status, String rowField) {
		// Replaces the sample's empty om_xxcomponentlist array. If the sample lacks that exact
		// text, String.replace returns it unchanged. rowField is spliced in as the row's last
		// field, so it must be a complete key-value pair.
		return sample.replace("\"om_xxcomponentlist\": []", "'om_xxcomponentlist': [{'id': 701, 'billstatus': '" + status
				+ "', 'org': {'$ref': 'bos_org', 'id': 1}, 'stockentry': [{'id': 702, 'seq': 1, 'entrychangetype': 'B', 'stockno': 'CL-001',"
				+ " 'stockentryseq': '1', 'stockid': '601', 'stockentryid': '6011', 'materialid': {'$ref': 'bd_material', 'id': 201}, "
				+ rowField + "}]}]");
	}
}
