// Stand-in of the host platform: runs a convert rule (push) from source rows to target bills.
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;

public class ConvertServiceHelper {
	public static ConvertOperationResult push(PushArgs pushArgs) {
		throw new UnsupportedOperationException("issue 4: push of rule " + pushArgs.getRuleId());
	}
}
