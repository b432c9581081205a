/*
 * Audits two orders whose transaction types set different flags, then reads the stderr log to see
 * which follow-up operation each order triggers. Type 41 has isgentechnis and must lead to
 * createmanftech for order 1 alone. Type 42 has isautocreat and must lead to createpurapply for
 * order 2 alone.
 */
package kd.mmc.om.opplugin.order;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import kd.mmc.om.opplugin.RunnerFixture;

/** Audit runs createmanftech / createpurapply on the orders whose type asks for it. */
public class OrderAuditAtomOpTest {
	/**
	 * Both types set isprocedure. They differ only in isgentechnis (41) and isautocreat (42), and
	 * each order is in status B with one tree row.
	 */
	private static final String DATA = "{'mpdm_transactproduct':[{'id':41,'isprocedure':true,'isgentechnis':true},"
			+ "{'id':42,'isprocedure':true,'isautocreat':true}],'om_mftorder':["
			+ "{'id':1,'billno':'MO001','billstatus':'B','transactiontype':{'$ref':'mpdm_transactproduct','id':41},'treeentryentity':[{'id':11}]},"
			+ "{'id':2,'billno':'MO002','billstatus':'B','transactiontype':{'$ref':'mpdm_transactproduct','id':42},'treeentryentity':[{'id':21}]}]}";

	/** The stderr log of an audit of both orders. */
	private static String auditLog() throws Exception {
		RunnerFixture runner = new RunnerFixture(DATA);
		// System.err is swapped for a UTF-8 buffer and restored in finally. This keeps a failed
		// audit from leaving later output going into the buffer.
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true, "UTF-8"));
		try {
			// Audits both orders in one call, so each follow-up must list only its own order id.
			assertTrue(runner.run("op", "om_mftorder", "audit", "1", "2").getBooleanValue("success"));
		} finally {
			System.setErr(err);
		}
		return log.toString("UTF-8");
	}

	@Test
	public void procedureTypeCreatesManftech() throws Exception {
		String log = auditLog();
		assertTrue(log.contains("[op] om_mftorder createmanftech [1]"));
		// Rules out order 2 in the log either alone or inside a combined id list.
		assertFalse(log.contains("createmanftech [2]") || log.contains("createmanftech [1, 2]"));
	}

	@Test
	public void autoCreateTypeCreatesPurApply() throws Exception {
		String log = auditLog();
		assertTrue(log.contains("[op] om_mftorder createpurapply [2]"));
		// The open bracket catches both [1] and [1, 2].
		assertFalse(log.contains("createpurapply [1"));
	}
}
