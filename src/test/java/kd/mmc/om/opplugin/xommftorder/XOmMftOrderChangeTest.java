/*
 * Tests the change order om_xmftorder through save, submit and audit, and when pushed from an
 * order. Most tests load samples/xmftorder.json, some with text replaced in it, and save bills
 * built by bill and row. Each bill is then submitted before it is audited. Save fills the missing
 * source row id or seq and writes om_xmftorderlog records. Submit fills the material master and
 * checks quantities, open changes and row status. Audit writes the rows back to order 501 and
 * audits its list and plan.
 */
package kd.mmc.om.opplugin.xommftorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.TreeSet;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.mmc.om.opplugin.RunnerFixture;

/** Save, submit and audit of a change order, on samples/xmftorder.json. */
public class XOmMftOrderChangeTest {
	/**
	 * These are the fields every row shares: source bill 501 / MO-1, plan dates, and zero for
	 * quainwaqty and the four quantities after it. The string ends with a comma so callers can
	 * append the rest.
	 */
	private static final String ROW = "'pid':0,'srcbillid':'501','srcbillno':'MO-1','producttype':'C','unit':{'$ref':'bd_measureunits','id':11},"
			+ "'planbegintime':'2024-03-02','planendtime':'2024-03-20','quainwaqty':0,'unquainwaqty':0,'scrinwaqty':0,'repinwaqty':0,'waitcheckqty':0,";
	/**
	 * A new row (changetype A) for material 303 with quantity 30 and no source row id or seq.
	 */
	private static final String NEW_ROW = "{" + ROW + "'changetype':'A','material':{'$ref':'bd_materialmftinfo','id':303},'qty':30,'baseqty':30,'inwarmin':30}";

	/**
	 * The path is relative, so these tests must run from the project root.
	 */
	private static RunnerFixture sample() throws Exception {
		return new RunnerFixture(new String(Files.readAllBytes(Paths.get("samples/xmftorder.json")), StandardCharsets.UTF_8));
	}

	/**
	 * Every bill has number XMO-1 and org 1. rows is a comma-joined list of row objects.
	 */
	private static String bill(String rows) {
		return "{'billno':'XMO-1','billdate':'2024-03-05','org':{'$ref':'bos_org','id':1},'treeentryentity':[" + rows + "]}";
	}

	/**
	 * change is inserted verbatim and must supply changetype and a source row id or seq. qty also
	 * sets baseqty and inwarmin, so row(..., 200) gives 200 for all three.
	 */
	private static String row(String change, int qty) {
		return "{" + ROW + change + ",'material':{'$ref':'bd_materialmftinfo','id':301},'bomid':{'$ref':'pdm_mftbom','id':61},"
				+ "'qty':" + qty + ",'baseqty':" + qty + ",'inwarmin':" + qty + "}";
	}

	@Test
	public void saveFillsRowIdOrSeqAndLogsEachRow() throws Exception {
		RunnerFixture runner = sample();
		// One row gives only id 1001 and the other only seq 2, so save has to fill the missing
		// half of each from the order row.
		JSONObject result = runner.run("save", "om_xmftorder", runner.file(bill(row("'changetype':'B','srcbillentryid':'1001'", 200) + ","
				+ row("'changetype':'B','srcbillentryseq':'2'", 60))));
		assertTrue(result.getBooleanValue("success"));
		JSONArray rows = runner.record("om_xmftorder", result.getJSONArray("successPkIds").getLongValue(0)).getJSONArray("treeentryentity");
		// The assertions require order row 1001 to have seq 1 and seq 2 to be row 1002.
		assertEquals("1", rows.getJSONObject(0).getString("srcbillentryseq"));
		assertEquals("1002", rows.getJSONObject(1).getString("srcbillentryid"));
		JSONArray logs = runner.records("om_xmftorderlog");
		// Three logs are expected after saving two rows, so the count covers every log record, not
		// only this bill's.
		assertEquals(3, logs.size());
		assertEquals("A", logs.getJSONObject(1).getString("changestatus"));
		assertEquals(2, logs.getJSONObject(1).getIntValue("changeseq"));
		// a new row's log counts only its own order row: none yet
		runner.run("save", "om_xmftorder", runner.file(bill(NEW_ROW)));
		// The same new row is saved twice, and the last log must still have changeseq 1.
		runner.run("save", "om_xmftorder", runner.file(bill(NEW_ROW)));
		logs = runner.records("om_xmftorderlog");
		assertEquals(1, logs.getJSONObject(logs.size() - 1).getIntValue("changeseq"));
		// A modify row with no source row id, seq or material is refused at save, and the message
		// names row 1.
		result = runner.run("save", "om_xmftorder", runner.file(bill("{'changetype':'B','pid':0}")));
		assertFalse(result.getBooleanValue("success"));
		assertTrue(RunnerFixture.messages(result).contains("第1行工单变更方式为修改时"));
		// a row id or seq that no order row matches is saved as it is
		result = runner.run("save", "om_xmftorder", runner.file(bill(row("'changetype':'B','srcbillentryid':'1001'", 200).replace("MO-1", "MO-9") + ","
				+ row("'changetype':'B','srcbillentryseq':'9'", 60))));
		assertTrue(result.getBooleanValue("success"));
	}

	@Test
	public void submitFillsMasterIdAndChecksRows() throws Exception {
		RunnerFixture runner = sample();
		// This bill changes order row 1001 to 200.
		long id = runner.run("save", "om_xmftorder", runner.file(bill(row("'changetype':'B','srcbillentryid':'1001'", 200))))
				.getJSONArray("successPkIds").getLongValue(0);
		assertTrue(runner.run("op", "om_xmftorder", "submit", String.valueOf(id)).getBooleanValue("success"));
		JSONObject row = runner.record("om_xmftorder", id).getJSONArray("treeentryentity").getJSONObject(0);
		// Submit fills materielmasterid 201 for material 301.
		assertEquals(201L, row.getJSONObject("materielmasterid").getLongValue("id"));
		assertEquals(1, runner.records("om_xmftorderlog").size() - 1);
		// Row 1002 carries quainwaqty 80 against a baseqty of 70. It saves, but must fail at
		// submit with the message formatted with row number 1.
		long bad = runner.run("save", "om_xmftorder", runner.file(bill(row("'changetype':'B','srcbillentryid':'1002','quainwaqty':80", 70))))
				.getJSONArray("successPkIds").getLongValue(0);
		String messages = RunnerFixture.messages(runner.run("op", "om_xmftorder", "submit", String.valueOf(bad)));
		assertTrue(messages.contains(String.format("\u63d0\u4ea4\u5931\u8d25\uff0c\u5931\u8d25\u539f\u56e0\uff1a\u59d4\u5916\u5de5\u5355\u53d8\u66f4\u5355\u7b2c%s\u884c\uff0c\u8f93\u5165\u7684\u57fa\u672c\u6570\u91cf\u5c0f\u4e8e\u5165\u5e93\u57fa\u672c\u6570\u91cf\u5408\u8ba1\u3002", 1)));
	}

	@Test
	public void submitRefusesASecondOpenChangeAndARowNotReleased() throws Exception {
		// The first replace sets planstatus A on the sample row whose inwarmin is 50. The second
		// adds an org-1 bos_appparameter record with ismftorderctrlbusexe true. Both replaces
		// match the sample's exact text and spacing, so if the sample is reformatted they quietly
		// change nothing.
		RunnerFixture runner = new RunnerFixture(new String(Files.readAllBytes(Paths.get("samples/xmftorder.json")), StandardCharsets.UTF_8)
				.replace("\"planstatus\": \"C\", \"taskstatus\": \"B\", \"bizstatus\": \"A\",\n        \"inwarmin\": 50", "\"planstatus\": \"A\", \"taskstatus\": \"B\", \"bizstatus\": \"A\",\n        \"inwarmin\": 50")
				.replace("\"om_mftstock\"", "'bos_appparameter': [{'id': 2, 'org': {'$ref': 'bos_org', 'id': 1}, 'ismftorderctrlbusexe': true}], \"om_mftstock\""));
		// This first bill stays saved and unsubmitted, which leaves an open change on row 1001.
		runner.run("save", "om_xmftorder", runner.file(bill(row("'changetype':'B','srcbillentryid':'1001'", 200))));
		String second = runner.run("save", "om_xmftorder", runner.file(bill(row("'changetype':'B','srcbillentryid':'1001'", 200)))).getJSONArray("successPkIds").getString(0);
		// Row 1002 is the order row whose planstatus was set to A.
		String unreleased = runner.run("save", "om_xmftorder", runner.file(bill(row("'changetype':'B','srcbillentryid':'1002'", 60)))).getJSONArray("successPkIds").getString(0);
		// Both bills are submitted in one call and both are refused. The result gives one message
		// per bill, in bill order, each followed by a newline.
		JSONObject result = runner.run("op", "om_xmftorder", "submit", second, unreleased);
		assertEquals(0, result.getJSONArray("successPkIds").size());
		assertEquals(String.format("\u7b2c%s\u884c\u5206\u5f55\u5b58\u5728\u672a\u5ba1\u6838\u7684\u53d8\u66f4\u5355\u3002", "[1]") + "\n" + String.format("\u59d4\u5916\u5de5\u5355\u53d8\u66f4\u5355\u7b2c%s\u6761\u5206\u5f55\u5bf9\u5e94\u7684\u59d4\u5916\u5de5\u5355\u884c\uff0c\u884c\u72b6\u6001\u9700\u6ee1\u8db3\u4ee5\u4e0b\u6761\u4ef6\uff1a\u8ba1\u5212\u72b6\u6001\u4e3a\u8ba1\u5212\u786e\u8ba4\u6216\u4e0b\u8fbe\uff1b\u4efb\u52a1\u72b6\u6001\u4e0d\u4e3a\u5b8c\u5de5\uff1b\u4e1a\u52a1\u72b6\u6001\u4e3a\u6b63\u5e38\u3002", 1) + "\n",
				RunnerFixture.messages(result));
	}

	@Test
	public void auditWritesTheOrderAndAuditsListAndPlan() throws Exception {
		RunnerFixture runner = sample();
		// a brand-new row first; the main row 91 and its co-product row
		long id = runner.run("save", "om_xmftorder", runner.file(bill("{" + ROW.replace("'501'", "''") + "'changetype':'A','srcbillentryid':'','qty':5,'baseqty':5,'inwarmin':5},"
				+ row("'id':91,'changetype':'B','srcbillentryid':'1001'", 200) + ","
				+ "{" + ROW.replace("'pid':0", "'pid':91") + "'changetype':'B','srcbillentryid':'1002','qty':100,'baseqty':100,'inwarmin':100},"
				+ NEW_ROW)))
				.getJSONArray("successPkIds").getLongValue(0);
		runner.run("op", "om_xmftorder", "submit", String.valueOf(id));
		JSONObject result = runner.run("op", "om_xmftorder", "audit", String.valueOf(id));
		assertTrue(result.getBooleanValue("success"));
		// Order 501's first two rows take 200 and 100, and the second row takes planendtime
		// 2024-03-20 from ROW.
		JSONArray orderRows = runner.record("om_mftorder", 501).getJSONArray("treeentryentity");
		assertEquals(200, orderRows.getJSONObject(0).getIntValue("qty"));
		assertEquals(100, orderRows.getJSONObject(1).getIntValue("qty"));
		assertEquals("2024-03-20", orderRows.getJSONObject(1).getString("planendtime"));
		// NEW_ROW becomes order row seq 3 with planstatus B, and its change row, at index 3, gets
		// srcbillentryseq 3 back.
		assertEquals(3, orderRows.getJSONObject(2).getIntValue("seq"));
		assertEquals("B", orderRows.getJSONObject(2).getString("planstatus"));
		assertEquals(3, runner.record("om_xmftorder", id).getJSONArray("treeentryentity").getJSONObject(3).getIntValue("srcbillentryseq"));
		// Audit also sets billstatus C on list 601 and technics 701, and marks the log at index 1
		// with changestatus B.
		assertEquals("C", runner.record("om_mftstock", 601).getString("billstatus"));
		assertEquals("C", runner.record("om_mfttechnics", 701).getString("billstatus"));
		assertEquals("B", runner.records("om_xmftorderlog").getJSONObject(1).getString("changestatus"));
	}

	@Test
	public void aBillPushedFromTheOrderChangesItsRows() throws Exception {
		RunnerFixture runner = sample();
		// Pushes order 501's row 1001 with argument "20". The new bill's id is read from the save
		// part of the push result.
		String id = runner.run("push", "20", "501:1001").getJSONObject("save").getJSONArray("successPkIds").getString(0);
		JSONObject pushed = runner.record("om_xmftorder", Long.parseLong(id));
		// fluentPut returns the row itself, so both qty and baseqty become 120 before the re-save.
		pushed.getJSONArray("treeentryentity").getJSONObject(0).fluentPut("qty", 120).put("baseqty", 120);
		runner.run("save", "om_xmftorder", runner.file(pushed.toJSONString()));
		assertTrue(runner.run("op", "om_xmftorder", "submit", id).getBooleanValue("success"));
		assertTrue(runner.run("op", "om_xmftorder", "audit", id).getBooleanValue("success"));
		assertEquals(120, runner.record("om_mftorder", 501).getJSONArray("treeentryentity").getJSONObject(0).getIntValue("qty"));
		JSONObject link = runner.record("om_xmftorder", Long.parseLong(id)).getJSONArray("treeentryentity").getJSONObject(0)
				.getJSONArray("treeentryentity_lk").getJSONObject(0);
		// The link row must hold exactly these five keys. The TreeSet sorts them so the string
		// compares the same every run.
		assertEquals("[id, seq, treeentryentity_lk_sbillid, treeentryentity_lk_sid, treeentryentity_lk_stableid]", new TreeSet<>(link.keySet()).toString());
	}

	@Test
	public void planThatCannotBeSubmittedIsReportedButTheChangeIsAudited() throws Exception {
		// The replace changes record PT-1 from billstatus A to C. Like the replaces above, it
		// depends on the sample's exact spacing.
		RunnerFixture runner = new RunnerFixture(new String(Files.readAllBytes(Paths.get("samples/xmftorder.json")), StandardCharsets.UTF_8)
				.replace("\"PT-1\", \"billstatus\": \"A\"", "\"PT-1\", \"billstatus\": \"C\""));
		long id = runner.run("save", "om_xmftorder", runner.file(bill(row("'changetype':'B','srcbillentryid':'1001'", 200))))
				.getJSONArray("successPkIds").getLongValue(0);
		runner.run("op", "om_xmftorder", "submit", String.valueOf(id));
		JSONObject result = runner.run("op", "om_xmftorder", "audit", String.valueOf(id));
		// The automatic submit of the plan fails and is reported for row [1], yet the change bill
		// still ends at billstatus C.
		assertTrue(RunnerFixture.messages(result).contains("第[1]行分录对应的工序计划自动提交失败。"));
		assertEquals("C", runner.record("om_xmftorder", id).getString("billstatus"));
	}
}
