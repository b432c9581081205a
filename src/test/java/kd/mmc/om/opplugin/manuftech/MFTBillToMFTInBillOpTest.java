/*
 * Runs the draw and push steps of one conversion rule against the process-report sample, after a
 * text replace moves the sample's period-close date later. A draw filtered on org 1 must offer
 * exactly one source, 501. Pushing 501 must build a report dated the day after the moved close
 * date, with two summary rows, a co-product on the first row only, and a resource quantity taken
 * from the formula noted below. A second push, of 502, on the same fixture must be refused with
 * the message shown.
 */
package kd.mmc.om.opplugin.manuftech;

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

/** Process plans to process reports (rule 1229660370013037568, samples/processreport.json). */
public class MFTBillToMFTInBillOpTest {
	/**
	 * Rule id that both the draw and the push calls pass.
	 */
	private static final String RULE = "1229660370013037568";

	@Test
	public void drawAndPush() throws Exception {
		// the accounting org of the plan's org closed its period on 2024-03-12
		RunnerFixture runner = new RunnerFixture(new String(Files.readAllBytes(Paths.get("samples/processreport.json")), StandardCharsets.UTF_8)
				.replace("2024-01-31", "2024-03-12"));
		// The draw takes its filter through runner.file, while the push below takes a bare id. The
		// filter names org 1 by a '$ref' to bos_org.
		JSONArray offered = runner.run("draw", RULE, runner.file("{'org':{'$ref':'bos_org','id':1}}")).getJSONArray("sources");
		assertEquals(1, offered.size());
		assertEquals(501L, offered.getJSONObject(0).getLongValue("id"));

		JSONObject pushed = runner.run("push", RULE, "501");
		assertTrue(pushed.getBooleanValue("success"));
		JSONObject report = pushed.getJSONArray("targets").getJSONObject(0);
		// The book date follows the replaced close date by one day. Without the replace above,
		// this value would not be expected.
		assertEquals("2024-03-13", report.getString("bookdate"));
		JSONArray rows = report.getJSONArray("sumentry");
		assertEquals(2, rows.size());
		JSONArray coProducts = rows.getJSONObject(0).getJSONArray("otherproductentity");
		assertEquals(1, coProducts.size());
		assertEquals("4012", coProducts.getJSONObject(0).getString("srcorderentryid2"));
		// 10 pcs received = 2 boxes, the co-product's order unit
		assertEquals(0, coProducts.getJSONObject(0).getBigDecimal("receiveqty2").compareTo(new java.math.BigDecimal(2)));
		// The second summary row's otherproductentity is null, not an empty array.
		assertTrue(rows.getJSONObject(1).getJSONArray("otherproductentity") == null);
		JSONObject resource = rows.getJSONObject(0).getJSONArray("repsubentryentity").getJSONObject(0);
		assertEquals("5031", resource.getString("sourceid"));
		// formula: om_processreport.sumentry.receiveqty * om_processreport.sumentry.repsubentryentity.repbaseqty
		assertEquals(0, resource.getBigDecimal("repactualqty").compareTo(new java.math.BigDecimal(5)));

		// Runs on the same fixture as the first push. Source 502 must fail with a flag and a
		// message rather than an exception.
		JSONObject refused = runner.run("push", RULE, "502");
		assertFalse(refused.getBooleanValue("success"));
		assertEquals("工单分录行为空。", refused.getString("message"));
	}
}
