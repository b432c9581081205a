package kd.mmc.om.opplugin.xommftorder;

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

/** Jobs 9, 10, 11: save, submit and audit of a change order, on samples/xmftorder.json. */
public class XOmMftOrderChangeTest {
	private static final String ROW = "'pid':0,'srcbillid':'501','srcbillno':'MO-1','producttype':'C','unit':{'$ref':'bd_measureunits','id':11},"
			+ "'planbegintime':'2024-03-02','planendtime':'2024-03-20','quainwaqty':0,'unquainwaqty':0,'scrinwaqty':0,'repinwaqty':0,'waitcheckqty':0,";

	private static RunnerFixture sample() throws Exception {
		return new RunnerFixture(new String(Files.readAllBytes(Paths.get("samples/xmftorder.json")), StandardCharsets.UTF_8));
	}

	private static String bill(String rows) {
		return "{'billno':'XMO-1','billdate':'2024-03-05','org':{'$ref':'bos_org','id':1},'treeentryentity':[" + rows + "]}";
	}

	private static String row(String change, int qty) {
		return "{" + ROW + change + ",'material':{'$ref':'bd_materialmftinfo','id':301},'bomid':{'$ref':'pdm_mftbom','id':61},"
				+ "'qty':" + qty + ",'baseqty':" + qty + ",'inwarmin':" + qty + "}";
	}

	@Test
	public void saveFillsRowIdOrSeqAndLogsEachRow() throws Exception {
		RunnerFixture runner = sample();
		JSONObject result = runner.run("save", "om_xmftorder", runner.file(bill(row("'changetype':'B','srcbillentryid':'1001'", 200) + ","
				+ row("'changetype':'B','srcbillentryseq':'2'", 60))));
		assertTrue(result.getBooleanValue("success"));
		JSONArray rows = runner.record("om_xmftorder", result.getJSONArray("successPkIds").getLongValue(0)).getJSONArray("treeentryentity");
		assertEquals("1", rows.getJSONObject(0).getString("srcbillentryseq"));
		assertEquals("1002", rows.getJSONObject(1).getString("srcbillentryid"));
		JSONArray logs = runner.records("om_xmftorderlog");
		assertEquals(3, logs.size());
		assertEquals("A", logs.getJSONObject(1).getString("changestatus"));
		assertEquals(2, logs.getJSONObject(1).getIntValue("changeseq"));
		result = runner.run("save", "om_xmftorder", runner.file(bill("{'changetype':'B','pid':0}")));
		assertFalse(result.getBooleanValue("success"));
		assertTrue(RunnerFixture.messages(result).contains("第1行工单变更方式为修改时"));
	}

	@Test
	public void submitFillsMasterIdAndChecksRows() throws Exception {
		RunnerFixture runner = sample();
		long id = runner.run("save", "om_xmftorder", runner.file(bill(row("'changetype':'B','srcbillentryid':'1001'", 200))))
				.getJSONArray("successPkIds").getLongValue(0);
		assertTrue(runner.run("op", "om_xmftorder", "submit", String.valueOf(id)).getBooleanValue("success"));
		JSONObject row = runner.record("om_xmftorder", id).getJSONArray("treeentryentity").getJSONObject(0);
		assertEquals(201L, row.getJSONObject("materielmasterid").getLongValue("id"));
		assertEquals(1, runner.records("om_xmftorderlog").size() - 1);
		long bad = runner.run("save", "om_xmftorder", runner.file(bill(row("'changetype':'B','srcbillentryid':'1002','quainwaqty':80", 70))))
				.getJSONArray("successPkIds").getLongValue(0);
		String messages = RunnerFixture.messages(runner.run("op", "om_xmftorder", "submit", String.valueOf(bad)));
		assertTrue(messages.contains("输入的基本数量小于入库基本数量合计"));
	}

	@Test
	public void submitRefusesASecondOpenChangeAndARowNotReleased() throws Exception {
		RunnerFixture runner = new RunnerFixture(new String(Files.readAllBytes(Paths.get("samples/xmftorder.json")), StandardCharsets.UTF_8)
				.replace("\"planstatus\": \"C\", \"taskstatus\": \"B\", \"bizstatus\": \"A\"}\n", "\"planstatus\": \"A\", \"taskstatus\": \"B\", \"bizstatus\": \"A\"}\n")
				.replace("\"om_mftstock\"", "'bos_appparameter': [{'id': 2, 'org': {'$ref': 'bos_org', 'id': 1}, 'ismftorderctrlbusexe': true}], \"om_mftstock\""));
		runner.run("save", "om_xmftorder", runner.file(bill(row("'changetype':'B','srcbillentryid':'1001'", 200))));
		String second = runner.run("save", "om_xmftorder", runner.file(bill(row("'changetype':'B','srcbillentryid':'1001'", 200)))).getJSONArray("successPkIds").getString(0);
		String unreleased = runner.run("save", "om_xmftorder", runner.file(bill(row("'changetype':'B','srcbillentryid':'1002'", 60)))).getJSONArray("successPkIds").getString(0);
		JSONObject result = runner.run("op", "om_xmftorder", "submit", second, unreleased);
		assertEquals(0, result.getJSONArray("successPkIds").size());
		assertEquals("第[1]行分录存在未审核的变更单。\n委外工单变更单第1条分录对应的委外工单行，行状态需满足以下条件：计划状态为计划确认或下达；任务状态不为完工；业务状态为正常。\n",
				RunnerFixture.messages(result));
	}

	@Test
	public void auditWritesTheOrderAndAuditsListAndPlan() throws Exception {
		RunnerFixture runner = sample();
		long id = runner.run("save", "om_xmftorder", runner.file(bill(row("'changetype':'B','srcbillentryid':'1001'", 200) + ","
				+ "{" + ROW + "'changetype':'A','material':{'$ref':'bd_materialmftinfo','id':303},'qty':30,'baseqty':30,'inwarmin':30}")))
				.getJSONArray("successPkIds").getLongValue(0);
		runner.run("op", "om_xmftorder", "submit", String.valueOf(id));
		JSONObject result = runner.run("op", "om_xmftorder", "audit", String.valueOf(id));
		assertTrue(result.getBooleanValue("success"));
		JSONArray orderRows = runner.record("om_mftorder", 501).getJSONArray("treeentryentity");
		assertEquals(200, orderRows.getJSONObject(0).getIntValue("qty"));
		assertEquals(100, orderRows.getJSONObject(1).getIntValue("qty"));
		assertEquals("2024-03-20", orderRows.getJSONObject(1).getString("planendtime"));
		assertEquals(3, orderRows.getJSONObject(2).getIntValue("seq"));
		assertEquals("B", orderRows.getJSONObject(2).getString("planstatus"));
		assertEquals(3, runner.record("om_xmftorder", id).getJSONArray("treeentryentity").getJSONObject(1).getIntValue("srcbillentryseq"));
		assertEquals("C", runner.record("om_mftstock", 601).getString("billstatus"));
		assertEquals("C", runner.record("om_mfttechnics", 701).getString("billstatus"));
		assertEquals("B", runner.records("om_xmftorderlog").getJSONObject(1).getString("changestatus"));
	}

	@Test
	public void planThatCannotBeSubmittedIsReportedButTheChangeIsAudited() throws Exception {
		RunnerFixture runner = new RunnerFixture(new String(Files.readAllBytes(Paths.get("samples/xmftorder.json")), StandardCharsets.UTF_8)
				.replace("\"PT-1\", \"billstatus\": \"A\"", "\"PT-1\", \"billstatus\": \"C\""));
		long id = runner.run("save", "om_xmftorder", runner.file(bill(row("'changetype':'B','srcbillentryid':'1001'", 200))))
				.getJSONArray("successPkIds").getLongValue(0);
		runner.run("op", "om_xmftorder", "submit", String.valueOf(id));
		JSONObject result = runner.run("op", "om_xmftorder", "audit", String.valueOf(id));
		assertTrue(RunnerFixture.messages(result).contains("第[1]行分录对应的工序计划自动提交失败。"));
		assertEquals("C", runner.record("om_xmftorder", id).getString("billstatus"));
	}
}
