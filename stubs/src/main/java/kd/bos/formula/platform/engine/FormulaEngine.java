// Stand-in of the host platform: evaluates a formula over the variables it is given, with the registered custom functions.
package kd.bos.formula.platform.engine;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class FormulaEngine {
	/** A field named from a variable down: om_processreport.sumentry.completqty. */
	private static final Pattern PATH = Pattern.compile("(?<![\\w.:])([A-Za-z_]\\w*)((?:\\.[A-Za-z_]\\w*)+)");
	private static final Map<String, Object> FUNCTIONS = new LinkedHashMap<>();

	/** Each object's public methods can be called as SimpleClassName:method(...). */
	public static synchronized void registerFunctions(Object... functions) {
		for (Object function : functions) {
			FUNCTIONS.put(function.getClass().getSimpleName(), function);
		}
	}

	/**
	 * A formula names a field by its path from a variable: each segment is a field, a reference is
	 * walked into, an entry gives its first row. The rest is a JEXL expression.
	 */
	public static Object runFormula(String formula, Map<String, Object> varValues) {
		Map<String, Object> vars = new HashMap<>(varValues);
		StringBuffer expr = new StringBuffer();
		Matcher m = PATH.matcher(formula);
		while (m.find()) {
			if (!varValues.containsKey(m.group(1))) {
				m.appendReplacement(expr, Matcher.quoteReplacement(m.group()));
				continue;
			}
			Object value = varValues.get(m.group(1));
			for (String field : m.group(2).substring(1).split("\\.")) {
				if (value instanceof DynamicObjectCollection) {
					DynamicObjectCollection rows = (DynamicObjectCollection) value;
					value = rows.isEmpty() ? null : rows.get(0);
				}
				value = value instanceof DynamicObject ? ((DynamicObject) value).get(field) : null;
			}
			String name = "__f" + vars.size();
			vars.put(name, value);
			m.appendReplacement(expr, name);
		}
		m.appendTail(expr);
		Map<String, Object> namespaces;
		synchronized (FormulaEngine.class) {
			namespaces = new HashMap<>(FUNCTIONS);
		}
		JexlEngine jexl = new JexlBuilder().permissions(JexlPermissions.UNRESTRICTED).namespaces(namespaces)
				.strict(false).silent(false).create();
		try {
			return jexl.createExpression(expr.toString()).evaluate(new MapContext(vars));
		} catch (JexlException e) {
			throw new RunFormulaException(formula + ": " + e.getMessage());
		}
	}
}
