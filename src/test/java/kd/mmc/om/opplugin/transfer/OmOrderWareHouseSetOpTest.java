/*
 * Tests the check that keeps warehouse settings (om_warehouseset) unique by production org, in-org
 * and supplier. It is checked across separate saves through RunnerFixture and within one
 * saveOperate call on two bills.
 */
package kd.mmc.om.opplugin.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Json;
import kd.bos.host.Store;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.om.opplugin.RunnerFixture;

/** One enabled warehouse setting per production org, in-org and supplier. */
public class OmOrderWareHouseSetOpTest {
	private static final String DATA = "{'bos_org':[{'id':1},{'id':2}],'bd_supplier':[{'id':11},{'id':12}]}";
	private static final String MESSAGE = "一个\"生产组织\"下同一个\"调入组织\"、\"供应商\"只允许存在一个\"仓库\"。";

	/**
	 * Every bill uses in-org 2 and enable '1', so only org and supplier vary between bills.
	 */
	private static String bill(long org, long supplier) {
		return "{'orgfield':{'$ref':'bos_org','id':" + org + "},'inorg':{'$ref':'bos_org','id':2},'supplier':{'$ref':'bd_supplier','id':"
				+ supplier + "},'enable':'1'}";
	}

	@Test
	public void aRepeatedPairIsRefused() throws Exception {
		RunnerFixture runner = new RunnerFixture(DATA);
		// The pairs (1, 11), (1, 12) and (2, 11) differ in org or supplier and are all accepted.
		// The fourth save repeats (1, 11).
		assertTrue(runner.run("save", "om_warehouseset", runner.file(bill(1, 11))).getBooleanValue("success"));
		assertTrue(runner.run("save", "om_warehouseset", runner.file(bill(1, 12))).getBooleanValue("success"));
		assertTrue(runner.run("save", "om_warehouseset", runner.file(bill(2, 11))).getBooleanValue("success"));
		JSONObject third = runner.run("save", "om_warehouseset", runner.file(bill(1, 11)));
		assertFalse(third.getBooleanValue("success"));
		// messages ends each message with a newline, hence the trailing "\n".
		assertEquals(MESSAGE + "\n", RunnerFixture.messages(third));
		assertEquals(3, runner.records("om_warehouseset").size());
	}

	@Test
	public void aPairRepeatedInOneSaveIsRefused() {
		// This test works on the Store directly rather than through RunnerFixture, so it resets
		// the Store first. Single quotes are turned into double quotes before the text is parsed
		// as JSON.
		Store.reset();
		Json.load(Store.get(), JSONObject.parseObject(DATA.replace('\'', '"')));
		DynamicObject first = Json.toObject(DynamicObjectType.of("om_warehouseset"), JSONObject.parseObject(bill(1, 11).replace('\'', '"')), null);
		DynamicObject second = Json.toObject(DynamicObjectType.of("om_warehouseset"), JSONObject.parseObject(bill(1, 11).replace('\'', '"')), null);
		// Two identical bills go into one call. The duplicate message must come first and only one
		// of the pair may be stored, so the check also compares bills within the same batch.
		OperationResult result = SaveServiceHelper.saveOperate("om_warehouseset", new DynamicObject[] { first, second }, null);
		assertEquals(MESSAGE, result.getAllErrorOrValidateInfo().get(0).getMessage());
		assertEquals(1, Store.get().loadAll("om_warehouseset").size());
	}
}
