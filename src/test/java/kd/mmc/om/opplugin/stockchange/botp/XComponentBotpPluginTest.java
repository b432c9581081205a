/*
 * Tests pushing component lists into component list changes (om_xxcomponentlist), and drawing
 * lists into a change, through RunnerFixture on DATA. Each test builds a fresh fixture, runs one
 * push or draw, and then reads the stored changes or the returned sources, so no state carries
 * between tests.
 */
package kd.mmc.om.opplugin.stockchange.botp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.mmc.om.opplugin.RunnerFixture;

/** Component lists pushed to component list changes. */
public class XComponentBotpPluginTest {
	/**
	 * Two transaction types exist, 31 and 32. Order 701 has closestatus A and order 702 has
	 * closestatus B. Lists 601 (order 701, type 31), 602 (701, 32) and 603 (702, 31) follow, then
	 * 604 (701), whose type reference the replace cuts out, so it has no transaction type.
	 */
	private static final String DATA = "{'om_transtype':[{'id':31,'isstockchange':true},{'id':32,'isstockchange':true}],"
			+ "'pm_om_purorderbill':[{'id':701,'billstatus':'C','closestatus':'A'},{'id':702,'billstatus':'C','closestatus':'B'}],"
			+ "'om_componentlist':[" + list(601, 701, 31) + "," + list(602, 701, 32) + "," + list(603, 702, 31) + ","
			+ list(604, 701, 31).replace("'transactiontypeid':{'$ref':'om_transtype','id':31},", "") + "]}";

	/**
	 * Each list gets one stock row whose id is the list id times ten, so list(601, 701, 31) gives
	 * bill CL-601 with row 6010. The replace in DATA depends on the exact text of the type
	 * reference built here.
	 */
	private static String list(long id, long order, long type) {
		return "{'id':" + id + ",'billno':'CL-" + id + "','billstatus':'C','orderid':" + order
				+ ",'transactiontypeid':{'$ref':'om_transtype','id':" + type + "},'stockentry':[{'id':" + (id * 10) + ",'seq':1}]}";
	}

	@Test
	public void eachListGivesOneChangeWithItsTransactionType() throws Exception {
		RunnerFixture runner = new RunnerFixture(DATA);
		// The loop below expects the changes stored in push order, 601 then 602.
		JSONObject result = runner.run("push", "22", "601", "602");
		assertTrue(result.toJSONString(), result.getBooleanValue("success"));
		JSONArray changes = runner.records("om_xxcomponentlist");
		assertEquals(2, changes.size());
		for (int i = 0; i < 2; i++) {
			JSONObject change = changes.getJSONObject(i);
			// For i = 0 the change must have type 31 and stock 601, and for i = 1 type 32 and
			// stock 602. The row's producttransid must equal the header's type.
			long type = 31 + i;
			assertEquals(type, change.getJSONObject("transactiontypeid").getLongValue("id"));
			JSONObject row = change.getJSONArray("stockentry").getJSONObject(0);
			assertEquals(type, row.getJSONObject("producttransid").getLongValue("id"));
			assertEquals(601 + i, row.getLongValue("stockid"));
		}
	}

	@Test
	public void aListWithoutTypeLeavesTheNextChangeItsType() throws Exception {
		RunnerFixture runner = new RunnerFixture(DATA);
		// The untyped 604 goes first. The first stored change must still come from 602 with type
		// 32, so a list without a type passes no type on to the next list.
		runner.run("push", "22", "604", "602");
		JSONObject change = runner.records("om_xxcomponentlist").getJSONObject(0);
		assertEquals(602L, change.getJSONArray("stockentry").getJSONObject(0).getLongValue("stockid"));
		assertEquals(32L, change.getJSONObject("transactiontypeid").getLongValue("id"));
	}

	@Test
	public void aListOfAClosedOrderIsRefused() throws Exception {
		RunnerFixture runner = new RunnerFixture(DATA);
		// List 603 hangs on order 702, whose closestatus is B, so the push fails with a message
		// naming CL-603 and nothing is stored.
		JSONObject result = runner.run("push", "22", "603");
		assertFalse(result.getBooleanValue("success"));
		assertEquals("委外组件清单CL-603关联的委外订单已关闭，无法下推。", result.getString("message"));
		assertEquals(0, runner.records("om_xxcomponentlist").size());
	}

	@Test
	public void drawFiltersByTransactionType() throws Exception {
		RunnerFixture runner = new RunnerFixture(DATA);
		// Only 602 carries type 32, since 604 has none, so exactly one source is offered.
		JSONArray sources = runner.run("draw", "22", runner.file("{'transactiontypeid':{'$ref':'om_transtype','id':32}}"))
				.getJSONArray("sources");
		assertEquals(1, sources.size());
		assertEquals(602L, sources.getJSONObject(0).getLongValue("id"));
	}
}
