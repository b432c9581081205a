/*
 * Tests saving an order (om_mftorder). An order row without a work centre or scheduler takes them
 * from its manufacturing version. The allotted rows of the component list on that order row take
 * the in-warehouse and in-location of the warehouse setting that matches. One save is made, then
 * the stored order and list are checked.
 */
package kd.mmc.om.opplugin.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.mmc.om.opplugin.RunnerFixture;

/** Order rows get the version's work centre and scheduler, its lists the supplier's warehouse. */
public class OrderSavaTransferWarehouseOpTest {
	/**
	 * Version 501 holds work centre 701 and person 801. Setting 301 (org 1, in-org 2, supplier
	 * 601) has warehouse 901 and location 911, and setting 302 (supplier 602) has warehouse 902
	 * with no location. List 201 of org 1 hangs on order row 11 and has allotted row 2011 and
	 * non-allotted row 2012, both with supply org 2.
	 */
	private static final String DATA = "{'pdm_manuversion':[{'id':501,'workcenter':{'$ref':'mpdm_workcentre','id':701},"
			+ "'person':{'$ref':'mpdm_manuperson','id':801}}],'mpdm_workcentre':[{'id':701},{'id':702}],"
			+ "'mpdm_manuperson':[{'id':801},{'id':802}],'bd_warehouse':[{'id':901},{'id':902}],'bd_location':[{'id':911}],"
			+ "'om_warehouseset':[{'id':301,'orgfield':{'$ref':'bos_org','id':1},'inorg':{'$ref':'bos_org','id':2},"
			+ "'supplier':{'$ref':'bd_supplier','id':601},'enable':'1','inwarehouse':{'$ref':'bd_warehouse','id':901},"
			+ "'inlocation':{'$ref':'bd_location','id':911}},{'id':302,'orgfield':{'$ref':'bos_org','id':1},"
			+ "'inorg':{'$ref':'bos_org','id':2},'supplier':{'$ref':'bd_supplier','id':602},'enable':'1',"
			+ "'inwarehouse':{'$ref':'bd_warehouse','id':902}}],'bos_org':[{'id':1},{'id':2}],'bd_supplier':[{'id':601},{'id':602}],"
			+ "'om_mftorder':[{'id':1,'billno':'MO001','treeentryentity':[{'id':11},{'id':12}]}],"
			+ "'om_mftstock':[{'id':201,'org':{'$ref':'bos_org','id':1},'orderentryid':{'$ref':'om_mftorder.treeentryentity','id':11},"
			+ "'stockentry':[{'id':2011,'isstockallot':true,'supplyorgid':{'$ref':'bos_org','id':2}},"
			+ "{'id':2012,'isstockallot':false,'supplyorgid':{'$ref':'bos_org','id':2}}]}]}";
	/**
	 * Row 11 has supplier 601 and no work centre or scheduler. Row 12 has supplier 602 and its own
	 * 702 and 802.
	 */
	private static final String ORDER = "{'id':1,'billno':'MO001','treeentryentity':["
			+ "{'id':11,'supplier':{'$ref':'bd_supplier','id':601},'manuversion':{'$ref':'pdm_manuversion','id':501}},"
			+ "{'id':12,'supplier':{'$ref':'bd_supplier','id':602},'manuversion':{'$ref':'pdm_manuversion','id':501},"
			+ "'workcenter':{'$ref':'mpdm_workcentre','id':702},'scheduler':{'$ref':'mpdm_manuperson','id':802}}]}";

	@Test
	public void rowsAndListsAreFilled() throws Exception {
		RunnerFixture runner = new RunnerFixture(DATA);
		assertTrue(runner.run("save", "om_mftorder", runner.file(ORDER)).getBooleanValue("success"));
		JSONObject first = runner.record("om_mftorder", 1).getJSONArray("treeentryentity").getJSONObject(0);
		JSONObject second = runner.record("om_mftorder", 1).getJSONArray("treeentryentity").getJSONObject(1);
		// Row 11 takes 701 and 801 from version 501, while row 12 keeps its 702 and 802, so values
		// already set are not replaced by the version's.
		assertEquals(701, first.getJSONObject("workcenter").getIntValue("id"));
		assertEquals(801, first.getJSONObject("scheduler").getIntValue("id"));
		assertEquals(702, second.getJSONObject("workcenter").getIntValue("id"));
		assertEquals(802, second.getJSONObject("scheduler").getIntValue("id"));
		// Row 2011 is allotted and matches setting 301 through org 1, supply org 2 and supplier
		// 601 of order row 11, so it gets warehouse 901 and location 911.
		JSONObject allot = runner.record("om_mftstock", 201).getJSONArray("stockentry").getJSONObject(0);
		assertEquals(901, allot.getJSONObject("warehouseid").getIntValue("id"));
		assertEquals(911, allot.getJSONObject("location").getIntValue("id"));
		// Row 2012 has isstockallot false and stays without a warehouse.
		assertNull(runner.record("om_mftstock", 201).getJSONArray("stockentry").getJSONObject(1).get("warehouseid"));
	}
}
