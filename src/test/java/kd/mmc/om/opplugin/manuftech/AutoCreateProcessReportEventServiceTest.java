/*
 * Runs audits of completion in-bills from samples/processreport.json and inspects the process
 * reports they leave behind. The sample already holds one report, so a pushed report shows up as
 * the second record. Auditing 902 must add none. Auditing 901 must add one audited report, whose
 * quantities follow the quality status written into the sample.
 */
package kd.mmc.om.opplugin.manuftech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.mmc.om.opplugin.RunnerFixture;

/** Auditing a completion in-bill pushes, saves, submits and audits process reports. */
public class AutoCreateProcessReportEventServiceTest {
	private static RunnerFixture runner(String quality) throws Exception {
		String data = new String(Files.readAllBytes(Paths.get("samples/processreport.json")), StandardCharsets.UTF_8);
		// The replacement matches the exact text, spacing included. If the sample's text differs,
		// it silently stays quality A.
		return new RunnerFixture(data.replace("\"qualitystatus\": \"A\", \"qty\": 8", "\"qualitystatus\": \"" + quality + "\", \"qty\": 8"));
	}

	/** The report pushed by the event (the sample holds report 801 before it). */
	private static JSONObject pushedReport(RunnerFixture runner) throws Exception {
		JSONArray reports = runner.records("om_processreport");
		// Asserting exactly two reports makes index 1 the pushed one.
		assertEquals(2, reports.size());
		return reports.getJSONObject(1);
	}

	@Test
	public void auditOfAFinishedProductPushesAnAuditedReport() throws Exception {
		RunnerFixture runner = runner("A");
		assertTrue(runner.run("op", "im_mdc_omcmplinbill", "audit", "902").getBooleanValue("success"));
		// The audit of 902 succeeds but still leaves only the one report that was already in the
		// sample.
		assertEquals(1, runner.records("om_processreport").size());

		assertTrue(runner.run("op", "im_mdc_omcmplinbill", "audit", "901").getBooleanValue("success"));
		JSONObject report = pushedReport(runner);
		assertEquals("C", report.getString("billstatus"));
		for (Object row : report.getJSONArray("sumentry")) {
			JSONObject sum = (JSONObject) row;
			// Every summary row must show 8 completed and 8 qualified, and point at in-bill entry
			// 9011.
			assertEquals(8, sum.getIntValue("completqty"));
			assertEquals(8, sum.getIntValue("qualifyqty"));
			assertEquals(9011L, sum.getLongValue("manuinbillentryid"));
		}
	}

	@Test
	public void scrapQualityCountsAsScrapAndJunk() throws Exception {
		RunnerFixture runner = runner("D");
		// This audit's result is not checked; pushedReport fails instead if no report was pushed.
		runner.run("op", "im_mdc_omcmplinbill", "audit", "901");
		JSONObject sum = pushedReport(runner).getJSONArray("sumentry").getJSONObject(0);
		// With quality D, all 8 must count as scrap and junk, and none as qualified or work waste.
		assertEquals(0, sum.getIntValue("qualifyqty"));
		assertEquals(0, sum.getIntValue("workwasteqty"));
		assertEquals(8, sum.getIntValue("scrapqty"));
		assertEquals(8, sum.getIntValue("junkqty"));
	}
}
