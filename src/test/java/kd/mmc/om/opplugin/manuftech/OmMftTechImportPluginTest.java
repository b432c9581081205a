/*
 * Imports four process plans over a store that holds plans 1 and 2, and checks what the import may
 * change. Plan 2 is refused because it is not an initial bill. Plan 4, whose oprentryentity is
 * given as an object rather than an array, gets the data-package error, and plan 3 is saved.
 * Stored plan 1 keeps its header values and processseq but takes the imported operation totals
 * oprtotalinqty and oprrepairedqty.
 */
package kd.mmc.om.opplugin.manuftech;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.mmc.om.opplugin.RunnerFixture;

/** Import of process plans: only ids and the operation totals of the rows. */
public class OmMftTechImportPluginTest {
	@Test
	public void onlyOperationTotalsAreImported() throws Exception {
		// Stored state: plan 1 is an initial bill with billno MT-1 and qty 10. Plan 2 has
		// isinitbill false.
		RunnerFixture runner = new RunnerFixture("{'om_mfttechnics':[{'id':1,'billno':'MT-1','billstatus':'A','isinitbill':true,'qty':10,"
				+ "'proentryentity':[{'id':11,'processseq':'P1'}],'oprentryentity':[{'id':21,'oprno':'10','oprtotalinqty':0}]},"
				+ "{'id':2,'billstatus':'A','isinitbill':false,'proentryentity':[{'id':31}],'oprentryentity':[{'id':41}]}]}");
		// The imported plan 1 tries to change billno, qty, processseq and oprno as well as the
		// totals. Only the totals may land.
		JSONObject result = runner.run("import", "om_mfttechnics", runner.file("[{'id':1,'billno':'X','billstatus':'A','isinitbill':true,'qty':9,"
				+ "'proentryentity':[{'id':11,'processseq':'PX','oprtotalinqty':7}],'oprentryentity':[{'id':21,'oprno':'99','oprtotalinqty':5,'oprrepairedqty':1}]},"
				+ "{'id':2,'billstatus':'A','isinitbill':false,'proentryentity':[{'id':31}],'oprentryentity':[{'id':41,'oprtotalinqty':3}]},"
				+ "{'id':3,'billstatus':'A','isinitbill':true,'proentryentity':[{'id':51}]},"
				+ "{'id':4,'billstatus':'A','isinitbill':true,'oprentryentity':{'id':61}}]"));
		// Messages are keyed by a number given as text, and each value is a list printed in
		// brackets.
		assertEquals("[不允许导入非初始化的单据。]", result.getJSONObject("messages").getString("2"));
		assertEquals("[数据包校验出现异常，请查看日志分析。]", result.getJSONObject("messages").getString("4"));
		// Index 1 of saved must be 3, so plan 3 is the second id in that list.
		assertEquals(3, result.getJSONArray("saved").getLongValue(1));
		JSONObject plan = runner.record("om_mfttechnics", 1);
		assertEquals("MT-1", plan.getString("billno"));
		assertEquals(10, plan.getIntValue("qty"));
		// Row 11 keeps processseq P1 instead of PX, takes oprtotalinqty 7 from the import, and
		// reads back with seq 1.
		assertEquals("{\"oprtotalinqty\":7,\"processseq\":\"P1\",\"id\":11,\"seq\":1}", plan.getJSONArray("proentryentity").getString(0));
		assertEquals("{\"oprtotalinqty\":5,\"oprno\":\"10\",\"oprrepairedqty\":1,\"id\":21,\"seq\":1}", plan.getJSONArray("oprentryentity").getString(0));
		// Plan 2 was refused, so its operation row stays as stored, without the imported total 3.
		assertEquals("{\"id\":41}", runner.record("om_mfttechnics", 2).getJSONArray("oprentryentity").getString(0));
	}
}
