// Stand-in of the host platform: a formula that cannot be evaluated.
package kd.bos.formula.platform.engine;

public class RunFormulaException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public RunFormulaException(String message) {
		super(message);
	}
}
