package kd.mmc.om.opplugin.stockchange.botp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;

import kd.mmc.om.opplugin.RunnerFixture;

/** Job 23: drawing lists into a change offers only lists whose order row has the target's top supplier. */
public class XOmStockBotpPluginTest {
	@Test
	public void drawFiltersBySupplierOfTheOrderRow() throws Exception {
		RunnerFixture runner = new RunnerFixture("{'om_mftorder':[{'id':51,'treeentryentity':["
				+ "{'id':511,'supplier':{'$ref':'bd_supplier','id':41}},{'id':512,'supplier':{'$ref':'bd_supplier','id':42}}]}],"
				+ "'om_mftstock':[{'id':601,'orderentryid':{'$ref':'om_mftorder.treeentryentity','id':511}},"
				+ "{'id':602,'orderentryid':{'$ref':'om_mftorder.treeentryentity','id':512}}],'bd_supplier':[{'id':41},{'id':42}]}");
		JSONArray sources = runner.run("draw", "23", runner.file("{'suppliertop':{'$ref':'bd_supplier','id':41}}")).getJSONArray("sources");
		assertEquals(1, sources.size());
		assertEquals(601L, sources.getJSONObject(0).getLongValue("id"));
		assertEquals(2, runner.run("draw", "23", runner.file("{}")).getJSONArray("sources").size());
	}
}
