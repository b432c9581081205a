// Stand-in of the host platform: the validation messages of an operation, by bill.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {
	private final List<ValidateResult> results = new ArrayList<>();

	public List<ValidateResult> getValidateErrors() {
		return results;
	}
}
