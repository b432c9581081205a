// Stand-in of the host platform: the arguments of afterBuildQueryParemeter: source fields a plug-in adds to the query.
package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

public class AfterBuildQueryParemeterEventArgs {
	private final List<String> srcFields = new ArrayList<>();

	public void addSrcField(String fieldKey) {
		srcFields.add(fieldKey);
	}

	public List<String> getSrcFields() {
		return srcFields;
	}
}
