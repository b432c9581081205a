/*
 * Tests that deleting a change order (om_xmftorder) also deletes the logs whose xbillid points at
 * it, while other bills' logs stay.
 */
package kd.mmc.om.opplugin.xommftorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.mmc.om.opplugin.RunnerFixture;

/** A change order's logs are deleted with it. */
public class XOmMftOrderDeleteOpTest {
	@Test
	public void logsGoWithTheBill() throws Exception {
		// Bill 701 has logs 801 to 803, and bill 702 has log 804.
		RunnerFixture runner = new RunnerFixture("{'om_xmftorder':[{'id':701},{'id':702}],'om_xmftorderlog':["
				+ "{'id':801,'xbillid':701},{'id':802,'xbillid':701},{'id':803,'xbillid':701},{'id':804,'xbillid':702}]}");
		assertTrue(runner.run("op", "om_xmftorder", "delete", "701").getBooleanValue("success"));
		assertNull(runner.record("om_xmftorder", 701));
		// Only log 804, which belongs to bill 702, may remain.
		assertEquals(1, runner.records("om_xmftorderlog").size());
		assertEquals(804L, runner.records("om_xmftorderlog").getJSONObject(0).getLongValue("id"));
	}
}
