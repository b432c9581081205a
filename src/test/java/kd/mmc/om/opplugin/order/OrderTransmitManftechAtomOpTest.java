/*
 * Transmits and untransmits selected rows of outsourcing orders, then checks which process-plan
 * operations appear in the stderr log. The selection travels as an operateOption map from bill
 * number to row ids. So only the plan of row 11 is released or unconfirmed, while row 12's plan
 * 102 is left alone. Row 12 has a purchase request linked to it and is refused on untransmit.
 * Order 3, whose type has no isreleasetechnis flag, is refused with the operation-status message;
 * its plan holds a second operation in status C.
 */
package kd.mmc.om.opplugin.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.mmc.om.opplugin.RunnerFixture;

/** (Un)transmit of the selected order rows reaches their downstream process plans. */
public class OrderTransmitManftechAtomOpTest {
	/**
	 * Builds a plan whose single operation id is the plan id with the digit 1 appended, so 101
	 * gives 1011. Its link row points back at the order row, so the plan is reachable both through
	 * mftentryseq and through the operation link.
	 */
	private static String plan(long id, long row, String status) {
		return "{'id':" + id + ",'mftentryseq':{'$ref':'om_mftorder.treeentryentity','id':" + row + "},'oprentryentity':[{'id':"
				+ id + "1,'oprstatus':'" + status + "','oprentryentity_lk':[{'oprentryentity_lk_sid':" + row + "}]}]}";
	}

	/**
	 * Plan 103 gets a second operation, 1032 in status C, spliced in by replacing the closing
	 * brackets of the generated text, so that replace must match the exact tail plan() produces.
	 * Purchase request 401 links to order row 12.
	 */
	private static final String DATA = "{'mpdm_transactproduct':[{'id':51,'isreleasetechnis':true},{'id':52}],'om_mftorder':["
			+ "{'id':1,'billno':'MO001','transactiontype':{'$ref':'mpdm_transactproduct','id':51},'treeentryentity':[{'id':11,'seq':1},{'id':12,'seq':2}]},"
			+ "{'id':3,'billno':'MO003','transactiontype':{'$ref':'mpdm_transactproduct','id':52},'treeentryentity':[{'id':31,'seq':1}]}],"
			+ "'om_mfttechnics':[" + plan(101, 11, "C") + "," + plan(102, 12, "C") + "," + plan(103, 31, "D").replace("}]}]}", "}]},{'id':1032,'oprstatus':'C'}]}") + "]," // a later operation in C
			+ "'pm_purapplybill':[{'id':401,'billentry':[{'id':4011,'billentry_lk':[{'billentry_lk_sid':12}]}]}]}";

	/**
	 * Gathers stderr from every run within one test. JUnit 4 creates a new instance per test
	 * method, so logs do not mix between tests.
	 */
	private final StringBuilder log = new StringBuilder();

	/**
	 * Each run uses a fresh fixture. The buffered stderr text is appended to log in finally, so it
	 * is kept even when the run throws.
	 */
	private JSONObject run(String opKey, String id, String selection) throws Exception {
		RunnerFixture runner = new RunnerFixture(DATA);
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true, "UTF-8"));
		try {
			return runner.run("op", "om_mftorder", opKey, id, "--option", "operateOption=" + selection);
		} finally {
			System.setErr(err);
			log.append(out.toString("UTF-8"));
		}
	}

	@Test
	public void transmitReleasesThePlanOfTheSelectedRow() throws Exception {
		assertTrue(run("transmit", "1", "{\"MO001\":[11]}").getBooleanValue("success"));
		// The release option carries operation id 1011, not order row id 11, together with the
		// bill types and the operate key.
		assertTrue(log.toString().contains("[op] om_mfttechnics donothing_release [101] option {orderBillType=om_mftorder, "
				+ "stockBillType=om_mftstock, operateOption=[1011], operateKey=donothing_release}"));
		// Row 12 was not selected, so plan 102 must not appear.
		assertFalse(log.toString().contains("[102]"));
	}

	@Test
	public void untransmitUnconfirmsThePlanOfTheSelectedRow() throws Exception {
		assertTrue(run("untransmit", "1", "{\"MO001\":[11]}").getBooleanValue("success"));
		assertTrue(log.toString().contains("[op] om_mfttechnics donothing_unconfirm [101]"));
		assertFalse(log.toString().contains("[102]"));
	}

	@Test
	public void aDownstreamPurchaseRequestRefusesTheRow() throws Exception {
		// Row 12 is linked from purchase request 401.
		JSONObject result = run("untransmit", "1", "{\"MO001\":[12]}");
		assertFalse(result.getBooleanValue("success"));
		assertEquals("第2行分录反下达失败，原因：已产生下游采购申请单/采购订单。\n", RunnerFixture.messages(result));
		// A refused row must trigger no unconfirm on any plan.
		assertFalse(log.toString().contains("donothing_unconfirm"));
	}

	@Test
	public void aReleasedOperationRefusesTheRowOfATypeWithoutRelease() throws Exception {
		// Row 31 leads to plan 103, which holds operation 1032 in status C.
		JSONObject result = run("untransmit", "3", "{\"MO003\":[31]}");
		assertFalse(result.getBooleanValue("success"));
		assertEquals("第1行分录反下达失败，原因：工序计划的工序状态不能存在下达、开工、完工、关闭状态。\n", RunnerFixture.messages(result));
	}
}
