// Stand-in of the host platform: the base of batch import plug-ins: defaults of the import form, beforeSave and save.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.ImportStartData;

public class BatchImportPlugin {
	private String billFormId;

	/** The entity imported into; set by the import before the first call. */
	public void setBillFormId(String billFormId) {
		this.billFormId = billFormId;
	}

	public String getBillFormId() {
		return billFormId;
	}

	public String getDefaultImportType() {
		return ImportStartData.ImportStartTypeEnum.NEW.getType();
	}

	/** The controls of the import form that the user may not change; none by default. */
	public List<String> getDefaultLockUIs() {
		return new ArrayList<>();
	}

	public List<ComboItem> getOverrideFieldsConfig() {
		throw new UnsupportedOperationException("issue 5: default override fields of " + billFormId);
	}

	public String getDefaultKeyFields() {
		throw new UnsupportedOperationException("issue 5: default key fields of " + billFormId);
	}

	protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
	}

	protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
		throw new UnsupportedOperationException("issue 5: batch import save into " + billFormId);
	}
}
