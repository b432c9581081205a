// Stand-in of the host platform: the arguments of afterGetSourceData: the source rows read.
package kd.bos.entity.botp.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterGetSourceDataEventArgs {
	private final List<DynamicObject> sourceRows;

	public AfterGetSourceDataEventArgs(List<DynamicObject> sourceRows) {
		this.sourceRows = sourceRows;
	}

	public List<DynamicObject> getSourceRows() {
		return sourceRows;
	}
}
