// Stand-in of the host platform: the base of batch import plug-ins: defaults of the import form, beforeSave and save.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.ImportStartData;
import kd.bos.host.Imports;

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

	/** The fields a stored bill may be matched by on override; by default its primary key. */
	public List<ComboItem> getOverrideFieldsConfig() {
		List<ComboItem> items = new ArrayList<>();
		items.add(new ComboItem(new LocaleString(getDefaultKeyFields()), getDefaultKeyFields()));
		return items;
	}

	public String getDefaultKeyFields() {
		return EntityMetadataCache.getDataEntityType(billFormId).getPrimaryKey().getName();
	}

	/** The host's import of the bills (stand-in's own entry): beforeSave, then save of those left. */
	public ApiResult importData(List<ImportBillData> billdatas, ImportLogger logger) {
		beforeSave(billdatas, logger);
		return save(billdatas, logger);
	}

	protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
	}

	protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
		return Imports.save(this, rowdatas, logger);
	}
}
