/*
 * Deletes change bill 601, whose rows name component lists 501 and 502 through stockid plus one
 * row that names none. Afterwards the bill must be gone and both lists must have ischanged
 * cleared.
 */
package kd.mmc.om.opplugin.stockchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.mmc.om.opplugin.RunnerFixture;

/** Deleting a stock change clears ischanged on the component lists it names. */
public class StockChangeDeleteOpTest {
	@Test
	public void deleteClearsIsChanged() throws Exception {
		// Row 6013 has no stockid, and the delete must still succeed with it present.
		RunnerFixture runner = new RunnerFixture("{'om_mftstock':[{'id':501,'ischanged':true},{'id':502,'ischanged':true}],"
				+ "'om_xxcomponentlist':[{'id':601,'stockentry':[{'id':6011,'stockid':501},{'id':6012,'stockid':502},{'id':6013}]}]}");
		assertTrue(runner.run("op", "om_xxcomponentlist", "delete", "601").getBooleanValue("success"));
		assertEquals(0, runner.records("om_xxcomponentlist").size());
		assertFalse(runner.record("om_mftstock", 501).getBooleanValue("ischanged"));
		assertFalse(runner.record("om_mftstock", 502).getBooleanValue("ischanged"));
	}
}
