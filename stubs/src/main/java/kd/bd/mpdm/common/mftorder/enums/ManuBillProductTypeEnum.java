// Stand-in of the master-data app: product type of a manufacturing order row.
package kd.bd.mpdm.common.mftorder.enums;

public enum ManuBillProductTypeEnum {
	/** 主产品 */
	MAIN("C");

	private final String value;

	ManuBillProductTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
