// Stand-in of the host platform: the runner's batch import of bills. The plug-in bound to the
// entity under "imports" in metadata.json gives its defaults; each bill becomes one
// ImportBillData (source rows counted from 1, a bill spanning as many rows as its longest entry);
// beforeSave and save run; save stores through the save operation (override: merged by the key field).
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.ImportStartData.ImportStartTypeEnum;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.bos.orm.query.QFilter;

public final class Imports {
	private Imports() {
	}

	/** import DB ENTITY ROWS.json: one bill per array element. */
	public static JSONObject run(String entity, JSONArray bills) {
		String className = Metadata.section("imports").getString(entity);
		if (className == null) {
			throw new IllegalArgumentException("no import plug-in bound to " + entity);
		}
		BatchImportPlugin plugin = Operations.newInstance(className);
		plugin.setBillFormId(entity);
		JSONObject output = new JSONObject(true);
		output.put("importType", plugin.getDefaultImportType());
		output.put("lockUIs", plugin.getDefaultLockUIs());
		if (isOverride(plugin)) {
			List<String> fields = new ArrayList<>();
			for (ComboItem item : plugin.getOverrideFieldsConfig()) {
				fields.add(item.getValue());
			}
			output.put("overrideFields", fields);
			output.put("keyFields", plugin.getDefaultKeyFields());
		}
		List<ImportBillData> billdatas = new ArrayList<>();
		int start = 1;
		for (Object item : bills) {
			JSONObject data = (JSONObject) item;
			int rows = 1;
			for (Object value : data.values()) {
				rows = value instanceof JSONArray ? Math.max(rows, ((JSONArray) value).size()) : rows;
			}
			billdatas.add(new ImportBillData(data, start, start + rows - 1, mapping(data)));
			start += rows;
		}
		System.err.println("[import] " + entity + " " + billdatas.size() + " bill(s) through " + className);
		ImportLogger logger = new ImportLogger();
		ApiResult result = plugin.importData(billdatas, logger);
		output.put("saved", result == null ? null : result.getData());
		output.put("totalRows", logger.getTotalRow());
		output.put("failed", logger.getFailed());
		JSONObject messages = new JSONObject(true);
		logger.getMessages().forEach((row, texts) -> messages.put(String.valueOf(row), texts));
		output.put("messages", messages);
		return output;
	}

	private static boolean isOverride(BatchImportPlugin plugin) {
		return ImportStartTypeEnum.OVERRIDE.getType().equals(plugin.getDefaultImportType());
	}

	/** The template's columns: the fields the bill's data names, and so for each entry. */
	private static ImportEntityMapping mapping(JSONObject data) {
		ImportEntityMapping mapping = new ImportEntityMapping();
		for (Map.Entry<String, Object> e : data.entrySet()) {
			if (e.getValue() instanceof JSONArray) {
				ImportEntityMapping entry = new ImportEntityMapping();
				for (Object row : (JSONArray) e.getValue()) {
					for (String field : ((JSONObject) row).keySet()) {
						entry.getCols().put(field, new ImportEntityMapping.ColInfo(field, new DynamicProperty(field)));
					}
				}
				mapping.getEntries().put(e.getKey(), entry);
			} else {
				mapping.getCols().put(e.getKey(), new ImportEntityMapping.ColInfo(e.getKey(), new DynamicProperty(e.getKey())));
			}
		}
		return mapping;
	}

	/**
	 * The host's save of imported bills: each through the save operation; with the override type a
	 * stored bill with the same key field gets the imported fields, entry rows merged by id.
	 */
	public static ApiResult save(BatchImportPlugin plugin, List<ImportBillData> billdatas, ImportLogger logger) {
		String entity = plugin.getBillFormId();
		String keyField = isOverride(plugin) ? plugin.getDefaultKeyFields() : null;
		List<Object> saved = new ArrayList<>();
		for (ImportBillData bill : billdatas) {
			if (bill.isEmpty()) {
				continue;
			}
			DynamicObject imported = Json.toObject(DynamicObjectType.of(entity), bill.getData(), null);
			DynamicObject target = null;
			if (keyField != null && imported.get(keyField) != null) {
				List<DynamicObject> found = Query.load(entity, new QFilter[] { new QFilter(keyField, "=", imported.get(keyField)) });
				target = found.isEmpty() ? null : found.get(0);
			}
			if (target == null) {
				target = imported;
			} else {
				merge(target, imported);
			}
			OperationResult result = Operations.execute("save", entity, new Object[] { target }, OperateOption.create());
			if (result.isSuccess()) {
				saved.addAll(result.getSuccessPkIds());
			} else {
				for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
					logger.log(bill.getStartIndex(), info.getMessage());
				}
				logger.fail();
			}
			logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
		}
		return ApiResult.success(saved);
	}

	private static void merge(DynamicObject target, DynamicObject imported) {
		for (Map.Entry<String, Object> e : imported.rawValues().entrySet()) {
			if (!(e.getValue() instanceof DynamicObjectCollection)) {
				target.set(e.getKey(), e.getValue());
				continue;
			}
			DynamicObjectCollection rows = target.getDynamicObjectCollection(e.getKey());
			for (DynamicObject row : new ArrayList<>((DynamicObjectCollection) e.getValue())) {
				DynamicObject old = null;
				for (DynamicObject stored : rows) {
					old = row.getLong("id") != 0L && stored.getLong("id") == row.getLong("id") ? stored : old;
				}
				if (old == null) {
					rows.add(row);
				} else {
					merge(old, row);
				}
			}
		}
	}
}
