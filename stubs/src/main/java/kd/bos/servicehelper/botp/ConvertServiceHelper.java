// Stand-in of the host platform: runs a convert rule (push) from source rows to target bills.
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.host.Converts;

public class ConvertServiceHelper {
	/** The targets are built, not saved; the rule is the given one or the first from source to target. */
	public static ConvertOperationResult push(PushArgs pushArgs) {
		String ruleId = pushArgs.getRuleId() != null ? pushArgs.getRuleId()
				: Converts.ruleOf(pushArgs.getSourceEntityNumber(), pushArgs.getTargetEntityNumber());
		return Converts.convert(ruleId, pushArgs.getSelectedRows());
	}
}
