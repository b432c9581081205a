// Stand-in of the host platform: a business error whose message is shown to the user.
package kd.bos.exception;

public class KDBizException extends KDException {
	private static final long serialVersionUID = 1L;

	public KDBizException(String message) {
		super(new ErrorCode("", message.replace("%", "%%")));
	}

	public KDBizException(ErrorCode code, Object... args) {
		super(code, args);
	}
}
