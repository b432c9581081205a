// Stand-in of the host platform: evaluates a formula over the variables it is given, with the registered custom functions.
package kd.bos.formula.platform.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class FormulaEngine {
	private static final List<Object> FUNCTIONS = new ArrayList<>();

	public static synchronized void registerFunctions(Object... functions) {
		FUNCTIONS.addAll(Arrays.asList(functions));
	}

	public static Object runFormula(String formula, Map<String, Object> varValues) {
		throw new UnsupportedOperationException("issue 10: formula engine, runFormula " + formula);
	}
}
