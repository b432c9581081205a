// Stand-in of the master-data app: plan status of a manufacturing order row.
package kd.bd.mpdm.common.mftorder.enums;

public enum ManuBillPlanStatusEnum {
	/** 计划确认 */
	PLANSURE("B");

	private final String value;

	ManuBillPlanStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
