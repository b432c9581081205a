/*
 * Builds four outsourcing orders that differ from order 51 in one attribute each, plus a target
 * change bill whose first row matches order 51's org, transaction type, purchase org and supplier.
 * It then runs "draw" with "20" against that target and expects only order 51 among the returned
 * sources.
 */
package kd.mmc.om.opplugin.botp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.mmc.om.opplugin.RunnerFixture;

/** Drawing orders into an order change offers only orders of the target's org, type, purchase org and supplier. */
public class OmOrderToXOmMftOrderConvertPluginTest {
	/**
	 * Order n gets one entry row with id n×10 and seq 1, purchase org 5 and the given supplier.
	 * For example, order(51, 1, 31, 41) gives entry 510.
	 */
	private static String order(long id, long org, long type, long supplier) {
		return "{'id':" + id + ",'billno':'MO-" + id + "','org':{'$ref':'bos_org','id':" + org
				+ "},'transactiontype':{'$ref':'mpdm_transactiontype','id':" + type + "},'treeentryentity':[{'id':" + (id * 10)
				+ ",'seq':1,'purorg':{'$ref':'bos_org','id':5},'supplier':{'$ref':'bd_supplier','id':" + supplier + "}}]}";
	}

	@Test
	public void drawOffersOnlyTheMatchingOrder() throws Exception {
		// Compared with 51, order 52 changes org (2), order 53 changes transaction type (32) and
		// order 54 changes supplier (42). All referenced base records exist, so only the match
		// rule can drop them.
		RunnerFixture runner = new RunnerFixture("{'om_mftorder':[" + order(51, 1, 31, 41) + "," + order(52, 2, 31, 41) + ","
				+ order(53, 1, 32, 41) + "," + order(54, 1, 31, 42) + "],'bos_org':[{'id':1},{'id':2},{'id':5}],"
				+ "'mpdm_transactiontype':[{'id':31},{'id':32}],'bd_supplier':[{'id':41},{'id':42}]}");
		// The target's second row names supplier 42 with no purchase org, yet order 54 is still
		// expected to be absent.
		String target = runner.file("{'org':{'$ref':'bos_org','id':1},'transactiontype':{'$ref':'mpdm_transactiontype','id':31},"
				+ "'treeentryentity':[{'purorg':{'$ref':'bos_org','id':5},'supplier':{'$ref':'bd_supplier','id':41}},"
				+ "{'supplier':{'$ref':'bd_supplier','id':42}}]}");
		JSONArray sources = runner.run("draw", "20", target).getJSONArray("sources");
		assertEquals(1, sources.size());
		assertEquals(51L, ((JSONObject) sources.get(0)).getLongValue("id"));
	}
}
