// Stand-in of the host platform: the outcome of a push for one source bill.
package kd.bos.entity.botp.runtime;

public class SourceBillReport {
	private final boolean success;
	private final String failMessage;

	public SourceBillReport(boolean success, String failMessage) {
		this.success = success;
		this.failMessage = failMessage;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getFailMessage() {
		return failMessage;
	}
}
