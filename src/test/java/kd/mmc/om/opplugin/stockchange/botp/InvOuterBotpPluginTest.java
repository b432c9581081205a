/*
 * Pushes component lists 61 and 62 of the stockout sample through rules 24 and 24r; the expected
 * messages name their targets as issue and return bills. Pushing both lists refuses the batch
 * because CL-2's order is not audited, and nothing is stored. Pushing 61 alone builds one bill
 * whose units, quantities and settlement fields are checked. The return rule refuses 62 with its
 * own bill name and gives 61's row a quantity of 25.
 */
package kd.mmc.om.opplugin.stockchange.botp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.mmc.om.opplugin.RunnerFixture;

/** Component lists pushed to outsourcing issue and return bills (samples/stockout.json). */
public class InvOuterBotpPluginTest {

	/**
	 * Each test builds its own fixture from the sample, read as UTF-8.
	 */
	private static RunnerFixture runner() throws Exception {
		return new RunnerFixture(new String(Files.readAllBytes(Paths.get("samples/stockout.json")), "UTF-8"));
	}

	@Test
	public void anAuditedOrderPushesAnUnauditedOneIsRefused() throws Exception {
		RunnerFixture runner = runner();
		// One refused list fails the whole batch.
		JSONObject refused = runner.run("push", "24", "61", "62");
		assertFalse(refused.getBooleanValue("success"));
		assertEquals("委外组件清单CL-2关联的委外订单不为审核，无法下推委外领料单。", refused.getString("message"));
		// No issue bill is stored after the refusal.
		assertEquals(0, runner.records("im_mdc_omproorder").size());

		JSONObject bill = runner.run("push", "24", "61").getJSONArray("targets").getJSONObject(0);
		JSONObject row = bill.getJSONArray("billentry").getJSONObject(0);
		assertEquals(11, row.getJSONObject("unit").getLongValue("id"));
		assertEquals(0, row.getBigDecimal("baseqty").compareTo(new java.math.BigDecimal(30)));
		// Base and main quantity are both 30 in unit 11, while the second unit 13 holds 15.
		assertEquals(0, row.getBigDecimal("qty").compareTo(new java.math.BigDecimal(30)));
		assertEquals(13, row.getJSONObject("unit2nd").getLongValue("id"));
		assertEquals(0, row.getBigDecimal("qtyunit2nd").compareTo(new java.math.BigDecimal(15)));
		// The owner type is given by form id, bos_org.
		assertEquals("bos_org", row.getString("outownertype"));
		assertEquals(2, bill.getJSONObject("supplyowner").getLongValue("id"));
		assertEquals(7, bill.getJSONObject("settlecurrency").getLongValue("id"));
		assertEquals(1, bill.getJSONObject("settleorg").getLongValue("id"));
		// Only its presence is checked, not its value.
		assertNotNull(bill.get("bookdate"));
		// The second row's base quantity is 24.
		assertEquals(24, bill.getJSONArray("billentry").getJSONObject(1).getIntValue("baseqty"));
	}

	@Test
	public void theReturnBillIsNamedAndNotRounded() throws Exception {
		RunnerFixture runner = runner();
		// Only the message is checked here. The bill name in it differs from the issue rule's.
		assertEquals("委外组件清单CL-2关联的委外订单不为审核，无法下推委外退料单。", runner.run("push", "24r", "62").getString("message"));
		JSONObject pushed = runner.run("push", "24r", "61");
		assertTrue(pushed.getBooleanValue("success"));
		// The return row reads back as 25.
		assertEquals(25, pushed.getJSONArray("targets").getJSONObject(0).getJSONArray("billentry").getJSONObject(0).getIntValue("qty"));
	}
}
