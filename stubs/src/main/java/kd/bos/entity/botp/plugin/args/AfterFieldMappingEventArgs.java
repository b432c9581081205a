// Stand-in of the host platform: the arguments of afterFieldMapping: the target bills and rows, and the added source fields.
package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

public class AfterFieldMappingEventArgs {
	private final ExtendedDataEntitySet targetExtDataEntitySet;
	private final Map<String, DynamicProperty> fldProperties;

	public AfterFieldMappingEventArgs(ExtendedDataEntitySet targetExtDataEntitySet, Map<String, DynamicProperty> fldProperties) {
		this.targetExtDataEntitySet = targetExtDataEntitySet;
		this.fldProperties = fldProperties;
	}

	public ExtendedDataEntitySet getTargetExtDataEntitySet() {
		return targetExtDataEntitySet;
	}

	/** The source fields added in afterBuildQueryParemeter, by field key. */
	public Map<String, DynamicProperty> getFldProperties() {
		return fldProperties;
	}
}
