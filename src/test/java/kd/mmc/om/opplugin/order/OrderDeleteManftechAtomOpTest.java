/*
 * Deletes orders that each have one process plan, linked through mftentryseq to the order's tree
 * row. Deleting order 1 removes its plan 101 (status A) with it and leaves plan 102. Deleting
 * order 2, whose plan 102 is in status C, fails with a message naming MO002. That failure leaves
 * the order and both plans stored.
 */
package kd.mmc.om.opplugin.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.mmc.om.opplugin.RunnerFixture;

/** An order's unaudited process plans go with it; an audited one refuses the delete. */
public class OrderDeleteManftechAtomOpTest {
	/**
	 * Each plan points at its order's row through a '$ref' to om_mftorder.treeentryentity. The
	 * status letters A and C are what the two tests tell apart.
	 */
	private static final String DATA = "{'om_mftorder':[{'id':1,'billno':'MO001','treeentryentity':[{'id':11}]},"
			+ "{'id':2,'billno':'MO002','treeentryentity':[{'id':21}]}],'om_mfttechnics':["
			+ "{'id':101,'billstatus':'A','mftentryseq':{'$ref':'om_mftorder.treeentryentity','id':11}},"
			+ "{'id':102,'billstatus':'C','mftentryseq':{'$ref':'om_mftorder.treeentryentity','id':21}}]}";

	@Test
	public void unauditedPlanIsDeleted() throws Exception {
		RunnerFixture runner = new RunnerFixture(DATA);
		assertTrue(runner.run("op", "om_mftorder", "delete", "1").getBooleanValue("success"));
		assertNull(runner.record("om_mftorder", 1));
		assertNull(runner.record("om_mfttechnics", 101));
		// Plan 102 hangs on order 2's row 21, which this delete does not touch.
		assertNotNull(runner.record("om_mfttechnics", 102));
	}

	@Test
	public void auditedPlanRefusesTheDelete() throws Exception {
		RunnerFixture runner = new RunnerFixture(DATA);
		JSONObject result = runner.run("op", "om_mftorder", "delete", "2");
		assertFalse(result.getBooleanValue("success"));
		assertEquals("委外工单“MO002”存在已审核的委外工序计划。\n", RunnerFixture.messages(result));
		assertNotNull(runner.record("om_mftorder", 2));
		// A refusal deletes nothing, not even plan 101 of the other order.
		assertEquals(2, runner.records("om_mfttechnics").size());
	}
}
