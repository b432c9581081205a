// Stand-in of the host platform: the convert pipeline (push and draw) over the rules under
// "convertRules" in metadata.json. A rule: {"source", "target", "sourceEntry", "targetEntry",
// "headMap": {targetField: sourcePath}, "entryMap": {targetField: sourcePath}, "plugins": [...]}.
// A source path is read on the source bill (headMap) or the source entry row (entryMap; "bill:path"
// reads the bill, "value:text" is the text itself); {"from": path, "lookup": entity, "by": field} maps
// to the record of entity whose field holds the value. One target per source bill, one target row per selected source row.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.*;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;

public final class Converts {
	private Converts() {
	}

	/** push DB RULE_ID ID[:ENTRY_ID]...: the targets are saved through the target's save operation. */
	public static JSONObject push(String ruleId, List<String> selections) {
		JSONObject rule = rule(ruleId);
		List<ListSelectedRow> rows = new ArrayList<>();
		for (String selection : selections) {
			String[] ids = selection.split(":");
			ListSelectedRow row = new ListSelectedRow(Long.valueOf(ids[0]));
			if (ids.length > 1) {
				row.setEntryPrimaryKeyValue(Long.valueOf(ids[1]));
			}
			rows.add(row);
		}
		ConvertOperationResult converted = convert(ruleId, rows);
		JSONObject output = new JSONObject(true);
		output.put("success", converted.isSuccess());
		output.put("message", converted.getMessage());
		if (!converted.isSuccess()) {
			return output;
		}
		String target = rule.getString("target");
		List<DynamicObject> targets = converted.loadTargetDataObjects((a, b) -> {
		}, null);
		OperationResult saved = Operations.execute("save", target, targets.toArray(), null);
		output.put("success", saved.isSuccess());
		output.put("save", Runner.toJson(saved));
		JSONArray bills = new JSONArray();
		for (Object id : saved.getSuccessPkIds()) {
			bills.add(Json.toJson(Store.get().load(target, id)));
		}
		output.put("targets", bills);
		return output;
	}

	/** draw DB RULE_ID TARGET_BILL.json: the sources that pass the draw filter. */
	public static JSONObject draw(String ruleId, JSONObject targetBill) {
		JSONObject rule = rule(ruleId);
		DynamicObject target = Json.toObject(DynamicObjectType.of(rule.getString("target")), targetBill, null);
		AfterBuildDrawFilterEventArgs args = new AfterBuildDrawFilterEventArgs(target);
		for (AbstractConvertPlugIn plugin : plugins(rule, ConvertOpType.BeforeDraw)) {
			plugin.afterBuildDrawFilter(args);
		}
		QFilter filter = args.getPlugFilter();
		System.err.println("[draw] rule " + ruleId + " filter " + filter);
		JSONArray sources = new JSONArray();
		for (DynamicObject source : Query.load(rule.getString("source"), filter == null ? null : filter.toArray())) {
			JSONObject item = new JSONObject(true);
			item.put("id", source.getPkValue());
			item.put("billno", source.getString("billno"));
			sources.add(item);
		}
		JSONObject output = new JSONObject(true);
		output.put("filter", filter == null ? null : filter.toString());
		output.put("sources", sources);
		return output;
	}

	public static JSONObject rule(String ruleId) {
		JSONObject rule = Metadata.section("convertRules").getJSONObject(ruleId);
		if (rule == null) {
			throw new IllegalArgumentException("no convert rule " + ruleId);
		}
		return rule;
	}

	/** The id of the first rule from source to target. */
	public static String ruleOf(String source, String target) {
		for (Map.Entry<String, Object> e : Metadata.section("convertRules").entrySet()) {
			JSONObject rule = (JSONObject) e.getValue();
			if (source.equals(rule.getString("source")) && target.equals(rule.getString("target"))) {
				return e.getKey();
			}
		}
		throw new IllegalArgumentException("no convert rule from " + source + " to " + target);
	}

	private static List<AbstractConvertPlugIn> plugins(JSONObject rule, ConvertOpType opType) {
		List<AbstractConvertPlugIn> plugins = new ArrayList<>();
		JSONArray names = rule.getJSONArray("plugins");
		for (Object name : names == null ? new JSONArray() : names) {
			AbstractConvertPlugIn plugin = Operations.newInstance((String) name);
			plugin.initialize(new MainEntityType(rule.getString("source")), new MainEntityType(rule.getString("target")), opType);
			plugins.add(plugin);
		}
		return plugins;
	}

	/** Runs a rule on the selected source rows; the targets are not saved. */
	public static ConvertOperationResult convert(String ruleId, List<ListSelectedRow> selected) {
		JSONObject rule = rule(ruleId);
		String source = rule.getString("source");
		String target = rule.getString("target");
		String sourceEntry = rule.getString("sourceEntry");
		String targetEntry = rule.getString("targetEntry");
		System.err.println("[push] rule " + ruleId + " " + source + " -> " + target + " " + selected.size() + " row(s)");
		List<SourceBillReport> reports = new ArrayList<>();
		try {
			List<AbstractConvertPlugIn> plugins = plugins(rule, ConvertOpType.Push);
			AfterBuildQueryParemeterEventArgs query = new AfterBuildQueryParemeterEventArgs();
			for (AbstractConvertPlugIn plugin : plugins) {
				plugin.initVariable(new InitVariableEventArgs());
				plugin.beforeBuildRowCondition(new BeforeBuildRowConditionEventArgs());
				plugin.afterBuildQueryParemeter(query);
				plugin.beforeGetSourceData(new BeforeGetSourceDataEventArgs());
			}
			// source bills, each with its selected entry rows (all rows when a bill is selected)
			Map<Object, DynamicObject> bills = new LinkedHashMap<>();
			Map<Object, List<DynamicObject>> billRows = new LinkedHashMap<>();
			for (ListSelectedRow row : selected) {
				Object billId = Store.key(row.getPrimaryKeyValue());
				if (!bills.containsKey(billId)) {
					DynamicObject bill = Store.get().load(source, billId);
					if (bill == null) {
						String message = "not found: " + source + " " + billId;
						reports.add(new SourceBillReport(false, message));
						return new ConvertOperationResult(false, message, reports, Collections.<DynamicObject>emptyList());
					}
					bills.put(billId, bill);
					billRows.put(billId, new ArrayList<DynamicObject>());
				}
				if (sourceEntry == null) {
					continue;
				}
				for (DynamicObject entryRow : bills.get(billId).getDynamicObjectCollection(sourceEntry)) {
					if (row.getEntryPrimaryKeyValue() == null || Query.same(entryRow.getPkValue(), row.getEntryPrimaryKeyValue())) {
						if (!billRows.get(billId).contains(entryRow)) {
							billRows.get(billId).add(entryRow);
						}
					}
				}
			}
			// the source rows as the host reads them: bill id first, header fields, entry row fields
			List<DynamicObject> sourceRows = new ArrayList<>();
			Map<DynamicObject, DynamicObject> rowOf = new LinkedHashMap<>();
			for (Map.Entry<Object, DynamicObject> e : bills.entrySet()) {
				List<DynamicObject> rows = billRows.get(e.getKey());
				for (DynamicObject entryRow : rows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : rows) {
					DynamicObject sourceRow = sourceRow(e.getValue(), sourceEntry, entryRow);
					sourceRows.add(sourceRow);
					if (entryRow != null) {
						rowOf.put(entryRow, sourceRow);
					}
				}
			}
			AfterGetSourceDataEventArgs got = new AfterGetSourceDataEventArgs(sourceRows);
			for (AbstractConvertPlugIn plugin : plugins) {
				plugin.afterGetSourceData(got);
				plugin.beforeBuildGroupMode(new BeforeBuildGroupModeEventArgs());
				plugin.beforeCreateTarget(new BeforeCreateTargetEventArgs());
			}
			ExtendedDataEntitySet set = new ExtendedDataEntitySet();
			JSONObject headMap = rule.getJSONObject("headMap");
			JSONObject entryMap = rule.getJSONObject("entryMap");
			boolean textIds = rule.getBooleanValue("sourceIdsAsText");
			Map<DynamicObject, DynamicObject> linkOf = new LinkedHashMap<>();
			int index = 0;
			// Each source bill gives exactly one target bill in this stub, whatever the rule says
			// about grouping, unlike the platform, whose convert rules can merge or split source
			// bills into target bills.
			for (Map.Entry<Object, DynamicObject> e : bills.entrySet()) {
				DynamicObject bill = e.getValue();
				DynamicObject targetBill = Store.newObject(target);
				targetBill.set("billstatus", "A");
				set.add(target, new ExtendedDataEntity(targetBill, index, 0));
				map(headMap, bill, null, targetBill);
				if (targetEntry != null) {
					DynamicObjectCollection targetRows = targetBill.getDynamicObjectCollection(targetEntry);
					int rowIndex = 0;
					for (DynamicObject entryRow : billRows.get(e.getKey())) {
						DynamicObject targetRow = new DynamicObject(targetRows.getDynamicObjectType());
						map(entryMap, bill, entryRow, targetRow);
						targetRow.set("srcbillid", textIds ? String.valueOf(bill.getPkValue()) : bill.getPkValue());
						targetRow.set("srcbillentryid", textIds ? String.valueOf(entryRow.getPkValue()) : entryRow.getPkValue());
						targetRows.add(targetRow);
						ExtendedDataEntity extRow = new ExtendedDataEntity(targetRow, index, rowIndex++);
						extRow.setValue("ConvertSource", new ArrayList<>(Collections.singletonList(rowOf.get(entryRow))));
						set.add(targetEntry, extRow);
						linkOf.put(targetRow, entryRow);
					}
				}
				index++;
			}
			Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();
			// In this stub, fldProperties holds only bare properties named after the fields that
			// plug-ins requested in afterBuildQueryParemeter, not the typed properties of the
			// source entity that the platform passes.
			for (String field : query.getSrcFields()) {
				fldProperties.put(field, new DynamicProperty(field));
			}
			for (AbstractConvertPlugIn plugin : plugins) {
				// The afterCreateTarget, beforeCreateLink and afterCreateLink events get empty
				// arguments in this stub, unlike the platform, where these arguments carry the
				// created target data.
				plugin.afterCreateTarget(new AfterCreateTargetEventArgs());
			}
			for (AbstractConvertPlugIn plugin : plugins) {
				plugin.afterFieldMapping(new AfterFieldMappingEventArgs(set, fldProperties));
			}
			for (AbstractConvertPlugIn plugin : plugins) {
				plugin.beforeCreateLink(new BeforeCreateLinkEventArgs());
			}
			Long tableId = EntityMetadataCache.loadTableDefine(source, sourceEntry == null ? source : sourceEntry).getTableId();
			for (Map.Entry<DynamicObject, DynamicObject> e : linkOf.entrySet()) {
				DynamicObjectCollection links = e.getKey().getDynamicObjectCollection(targetEntry + "_lk");
				DynamicObject link = new DynamicObject(links.getDynamicObjectType());
				link.set(targetEntry + "_lk_stableid", tableId);
				link.set(targetEntry + "_lk_sbillid", ((DynamicObject) e.getValue().getParent()).getPkValue());
				link.set(targetEntry + "_lk_sid", e.getValue().getPkValue());
				links.add(link);
			}
			for (AbstractConvertPlugIn plugin : plugins) {
				plugin.afterCreateLink(new AfterCreateLinkEventArgs());
			}
			for (AbstractConvertPlugIn plugin : plugins) {
				plugin.afterConvert(new AfterConvertEventArgs(set, fldProperties));
			}
			List<DynamicObject> targets = new ArrayList<>();
			for (ExtendedDataEntity entity : set.FindByEntityKey(target)) {
				targets.add(entity.getDataEntity());
			}
			for (int i = 0; i < targets.size(); i++) {
				reports.add(new SourceBillReport(true, null));
			}
			return new ConvertOperationResult(true, null, reports, targets);
		} catch (RuntimeException ex) {
			System.err.println("[push] rule " + ruleId + " failed: " + ex);
			return new ConvertOperationResult(false, ex.getMessage(), reports, Collections.<DynamicObject>emptyList());
		}
	}

	private static DynamicObject sourceRow(DynamicObject bill, String sourceEntry, DynamicObject entryRow) {
		DynamicObject row = new DynamicObject(bill.getDataEntityType());
		row.rawValues().put("id", bill.getPkValue());
		copyFields(bill, row);
		if (entryRow != null) {
			copyFields(entryRow, row);
			row.rawValues().put(sourceEntry + ".id", entryRow.getPkValue());
			row.rawValues().put(sourceEntry + ".seq", entryRow.rawValues().get("seq"));
		}
		return row;
	}

	private static void copyFields(DynamicObject from, DynamicObject to) {
		for (Map.Entry<String, Object> e : from.rawValues().entrySet()) {
			if (!(e.getValue() instanceof DynamicObjectCollection) && !"id".equals(e.getKey()) && !"seq".equals(e.getKey())) {
				to.rawValues().put(e.getKey(), e.getValue());
			}
		}
	}

	private static void map(JSONObject fieldMap, DynamicObject bill, DynamicObject entryRow, DynamicObject target) {
		if (fieldMap == null) {
			return;
		}
		for (Map.Entry<String, Object> e : fieldMap.entrySet()) {
			Object spec = e.getValue();
			String path = spec instanceof JSONObject ? ((JSONObject) spec).getString("from") : (String) spec;
			Object value = path.startsWith("value:") ? path.substring("value:".length())
					: path.startsWith("bill:") || entryRow == null ? bill.get(path.replaceFirst("^bill:", "")) : entryRow.get(path);
			if (spec instanceof JSONObject && value != null) {
				JSONObject lookup = (JSONObject) spec;
				Object key = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
				List<DynamicObject> found = Query.load(lookup.getString("lookup"), new QFilter(lookup.getString("by"), "=", key).toArray());
				value = found.isEmpty() ? null : found.get(0);
			}
			if (value != null) {
				target.set(e.getKey(), value);
			}
		}
	}
}
