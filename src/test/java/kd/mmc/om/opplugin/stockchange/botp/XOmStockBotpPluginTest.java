/*
 * Tests push and draw with argument "23" into component list changes. Drawing is filtered by the
 * supplier of the order row each list points at, and each test builds its own fixture.
 */
package kd.mmc.om.opplugin.stockchange.botp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;

import kd.mmc.om.opplugin.RunnerFixture;

/** Lists pushed into a change; drawing offers only lists whose order row has the target's top supplier. */
public class XOmStockBotpPluginTest {
	@Test
	public void drawFiltersBySupplierOfTheOrderRow() throws Exception {
		// Order 51 has row 511 with supplier 41 and row 512 with supplier 42. List 601 points at
		// row 511 and list 602 at row 512.
		RunnerFixture runner = new RunnerFixture("{'om_mftorder':[{'id':51,'treeentryentity':["
				+ "{'id':511,'supplier':{'$ref':'bd_supplier','id':41}},{'id':512,'supplier':{'$ref':'bd_supplier','id':42}}]}],"
				+ "'om_mftstock':[{'id':601,'orderentryid':{'$ref':'om_mftorder.treeentryentity','id':511}},"
				+ "{'id':602,'orderentryid':{'$ref':'om_mftorder.treeentryentity','id':512}}],'bd_supplier':[{'id':41},{'id':42}]}");
		// A target with suppliertop 41 matches only row 511, hence only list 601.
		JSONArray sources = runner.run("draw", "23", runner.file("{'suppliertop':{'$ref':'bd_supplier','id':41}}")).getJSONArray("sources");
		assertEquals(1, sources.size());
		assertEquals(601L, sources.getJSONObject(0).getLongValue("id"));
		// A target without suppliertop offers both lists, so the filter applies only when a
		// supplier is set.
		assertEquals(2, runner.run("draw", "23", runner.file("{}")).getJSONArray("sources").size());
	}

	@Test
	public void pushSavesAChangeOnTheList() throws Exception {
		// The sample path is relative, so the test must run with the project root as working
		// directory.
		RunnerFixture runner = new RunnerFixture(new String(Files.readAllBytes(Paths.get("samples/stockchange.json")), "UTF-8"));
		assertTrue(runner.run("push", "23", "601").getBooleanValue("success"));
		assertEquals("CL-001", runner.records("om_xxcomponentlist").getJSONObject(0).getJSONArray("stockentry").getJSONObject(0).getString("stockno"));
	}
}
