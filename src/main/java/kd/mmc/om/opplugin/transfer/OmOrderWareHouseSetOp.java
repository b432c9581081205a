package kd.mmc.om.opplugin.transfer;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.mmc.om.opplugin.transfer.validator.OmOrderWareHouseValidator;

/**
 * 
 * <p>调拨供应仓库设置操作插件
 */
public class OmOrderWareHouseSetOp extends AbstractOperationServicePlugIn {

	/**
	 * Loads the in-location, in-org, in-warehouse and supplier fields so the validator and later
	 * steps can read them; fields not listed here are not loaded for the operation.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("inlocation");
		e.getFieldKeys().add("inorg");
		e.getFieldKeys().add("inwarehouse");
		e.getFieldKeys().add("supplier");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// The validator rejects a second enabled setting for the same production org, in-org and supplier.
		e.addValidator(new OmOrderWareHouseValidator());
	}

}
