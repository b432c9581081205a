// Stand-in of the master-data app: the validator of what an order row needs to be saved.
package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import kd.bos.entity.validate.AbstractValidator;

public class OrderSaveOnAddVal extends AbstractValidator {

	@Override
	public void validate() {
		throw new UnsupportedOperationException("issue 8: OrderSaveOnAddVal.validate");
	}
}
