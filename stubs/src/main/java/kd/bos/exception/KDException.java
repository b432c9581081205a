// Stand-in of the host platform: the host's runtime exception.
package kd.bos.exception;

public class KDException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public KDException(ErrorCode code, Object... args) {
		super(String.format(code.getMessage() == null ? "" : code.getMessage(), args));
	}

	public KDException(Throwable cause, ErrorCode code, Object... args) {
		super(String.format(code.getMessage() == null ? "" : code.getMessage(), args), cause);
	}
}
