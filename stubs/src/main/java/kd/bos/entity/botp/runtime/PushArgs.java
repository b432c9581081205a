// Stand-in of the host platform: what to push: the rule, the source and target entities and the selected source rows.
package kd.bos.entity.botp.runtime;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;

public class PushArgs {
	private String sourceEntityNumber;
	private String targetEntityNumber;
	private String ruleId;
	private List<ListSelectedRow> selectedRows;

	public String getSourceEntityNumber() {
		return sourceEntityNumber;
	}

	public void setSourceEntityNumber(String sourceEntityNumber) {
		this.sourceEntityNumber = sourceEntityNumber;
	}

	public String getTargetEntityNumber() {
		return targetEntityNumber;
	}

	public void setTargetEntityNumber(String targetEntityNumber) {
		this.targetEntityNumber = targetEntityNumber;
	}

	/** The stand-in checks no rights and runs for one app. */
	public void setHasRight(boolean hasRight) {
	}

	public void setAppId(String appId) {
	}

	public String getRuleId() {
		return ruleId;
	}

	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}

	/** The stand-in always reports per source bill. */
	public void setBuildConvReport(boolean buildConvReport) {
	}

	public List<ListSelectedRow> getSelectedRows() {
		return selectedRows;
	}

	public void setSelectedRows(List<ListSelectedRow> selectedRows) {
		this.selectedRows = selectedRows;
	}
}
