// Stand-in of the host platform: the variables a caller hands to an operation.
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

public class OperateOption {
	private final Map<String, String> variables = new LinkedHashMap<>();

	public static OperateOption create() {
		return new OperateOption();
	}

	public void setVariableValue(String name, String value) {
		variables.put(name, value);
	}

	/** Null when the variable is absent. */
	public String getVariableValue(String name) {
		return variables.get(name);
	}

	public Map<String, String> getVariables() {
		return variables;
	}

	public OperateOption copy() {
		OperateOption copy = new OperateOption();
		copy.variables.putAll(variables);
		return copy;
	}

	@Override
	public String toString() {
		return variables.toString();
	}
}
