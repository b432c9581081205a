/*
 * Runs submit, audit and unaudit of process report 801 on variants of the sample made by text
 * replacement. With the stored proportions, submit is refused. Raising one proportion from 40 to
 * 50 lets it pass, and audit then succeeds with warnings while writing a row back to plan 501 and
 * begin book dates to order 401 and log 402. Unaudit removes that plan row again and returns the
 * report to status A. Two further cases check that audit without a book date keeps the order's
 * begin date, and that unaudit is refused in a closed period.
 */
package kd.mmc.om.opplugin.processreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.mmc.om.opplugin.RunnerFixture;

/** Submit, audit and unaudit of a process report (samples/processreport.json). */
public class ProcessReportBeginOpTest {
	private static String sample() throws Exception {
		return new String(Files.readAllBytes(Paths.get("samples/processreport.json")), StandardCharsets.UTF_8);
	}

	/**
	 * These are the resource rows under the first operation of plan 501, which audit extends and
	 * unaudit shrinks.
	 */
	private static JSONArray planRows(RunnerFixture runner) throws Exception {
		return runner.record("om_mfttechnics", 501).getJSONArray("oprentryentity").getJSONObject(0).getJSONArray("repsubentryentity");
	}

	@Test
	public void submitAuditUnaudit() throws Exception {
		// On the unchanged sample the proportions fail the sum check, so submit is refused.
		RunnerFixture bad = new RunnerFixture(sample());
		JSONObject refused = bad.run("op", "om_processreport", "submit", "801");
		assertFalse(refused.getBooleanValue("success"));
		assertEquals("工序汇报比例之和应为百分之百。\n", RunnerFixture.messages(refused));

		// Proportion 40 becomes 50 so the submit passes. actissueqty 5 becomes 5.555 so the
		// shortfall warning shows rounding to two places, 5.555 printed as 5.56.
		RunnerFixture runner = new RunnerFixture(sample().replace("\"proportion\": 40", "\"proportion\": 50")
				.replace("\"actissueqty\": 5,", "\"actissueqty\": 5.555,"));
		assertTrue(runner.run("op", "om_processreport", "submit", "801").getBooleanValue("success"));
		JSONObject audit = runner.run("op", "om_processreport", "audit", "801");
		assertTrue(audit.getBooleanValue("success"));
		String warnings = RunnerFixture.messages(audit);
		// Audit still succeeds, and its messages are warnings rather than refusals.
		assertTrue(warnings.contains("工序计划[MT-1]未审核。"));
		assertTrue(warnings.contains("存在未完全领料的物料：工序汇报产品编码“P-01”"));
		assertTrue(warnings.contains("应领用“8.00”，实际领用“5.56”。"));
		JSONArray rows = planRows(runner);
		assertEquals(2, rows.size());
		// The row that audit adds points back at report entry 8021.
		assertEquals("8021", rows.getJSONObject(1).getString("srcentryid"));
		// After audit, subentryentity1 of the first summary row is empty.
		assertEquals(0, runner.record("om_processreport", 801).getJSONArray("sumentry").getJSONObject(0).getJSONArray("subentryentity1").size());
		JSONArray orderRows = runner.record("om_mftorder", 401).getJSONArray("treeentryentity");
		// Both order rows and the order log take the report's book date.
		assertEquals("2024-03-10", orderRows.getJSONObject(0).getString("beginbookdate"));
		assertEquals("2024-03-10", orderRows.getJSONObject(1).getString("beginbookdate"));
		assertEquals("2024-03-10", runner.record("om_xmftorderlog", 402).getString("beginbookdate"));

		// Unaudit on the same fixture takes the plan back to one row.
		assertTrue(runner.run("op", "om_processreport", "unaudit", "801").getBooleanValue("success"));
		assertEquals(1, planRows(runner).size());
		assertEquals("A", runner.record("om_processreport", 801).getString("billstatus"));
	}

	@Test
	public void auditWithoutBookDateKeepsTheOrderBeginDate() throws Exception {
		// Removes the bookdate key entirely, so audit has no date to write to the order.
		RunnerFixture runner = new RunnerFixture(sample().replace("\"proportion\": 40", "\"proportion\": 50")
				.replace("\"bookdate\": \"2024-03-10\",", ""));
		assertTrue(runner.run("op", "om_processreport", "submit", "801").getBooleanValue("success"));
		assertTrue(runner.run("op", "om_processreport", "audit", "801").getBooleanValue("success"));
		// Row 0 keeps its stored begin date instead of being overwritten.
		assertEquals("2024-03-20", runner.record("om_mftorder", 401).getJSONArray("treeentryentity").getJSONObject(0).getString("beginbookdate"));
	}

	@Test
	public void unauditIsRefusedInAClosedPeriod() throws Exception {
		// The header goes to status C so unaudit applies. The close date is moved past the
		// report's book date.
		RunnerFixture runner = new RunnerFixture(sample().replace("\"billstatus\": \"A\", \"org\"", "\"billstatus\": \"C\", \"org\"")
				.replace("2024-01-31", "2024-03-31"));
		JSONObject result = runner.run("op", "om_processreport", "unaudit", "801");
		assertFalse(result.getBooleanValue("success"));
		// The message names the accounting org as stored in the sample.
		assertEquals("工序汇报单生产组织对应的核算组织(Accounting 1)已关账，不允许反审核。\n", RunnerFixture.messages(result));
	}
}
