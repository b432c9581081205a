// Stand-in of the host platform: the operation pipeline. Runs the plug-ins and validators bound
// in metadata.json in the host's order, the standard action of the key, and undoes the store
// changes of a transaction that throws.
package kd.bos.host;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;

public final class Operations {
	private Operations() {
	}

	public static OperationResult execute(String opKey, String entity, Object[] idsOrBills, OperateOption option) {
		OperateOption opt = option == null ? OperateOption.create() : option.copy();
		opt.setVariableValue("operateKey", opKey);
		List<Object> keys = new ArrayList<>();
		for (Object item : idsOrBills) {
			keys.add(item instanceof DynamicObject ? ((DynamicObject) item).getPkValue() : item);
		}
		System.err.println("[op] " + entity + " " + opKey + " " + keys + (opt.getVariables().size() > 1 ? " option " + opt : ""));
		OperationResult result = new OperationResult();
		List<ExtendedDataEntity> entities = new ArrayList<>();
		Map<DynamicObject, DynamicObject> stored = new IdentityHashMap<>();
		for (Object item : idsOrBills) {
			DynamicObject bill = item instanceof DynamicObject ? (DynamicObject) item : Store.get().load(entity, item);
			if (bill == null) {
				fail(result, "not found: " + entity + " " + item);
				continue;
			}
			if ("submit".equals(opKey) && "C".equals(bill.getString("billstatus"))) {
				fail(result, "已审核的单据不能提交: " + entity + " " + bill.getPkValue());
				continue;
			}
			Store.startInA(bill);
			entities.add(new ExtendedDataEntity(bill, entities.size(), 0));
			stored.put(bill, Store.get().load(entity, bill.getPkValue()));
		}
		MainEntityType type = new MainEntityType(entity);
		List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
		for (String name : Metadata.operation(entity, opKey, "plugins")) {
			AbstractOperationServicePlugIn plugin = newInstance(name);
			plugin.initialize(type, opt, result);
			plugins.add(plugin);
		}
		Object snapshot = null;
		try {
			AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
			for (AbstractOperationServicePlugIn plugin : plugins) {
				plugin.onPreparePropertys(new PreparePropertysEventArgs());
				plugin.onAddValidators(addValidators);
			}
			for (String name : Metadata.operation(entity, opKey, "validators")) {
				addValidators.addValidator(newInstance(name));
			}
			List<ExtendedDataEntity> valid = validate(entity, opKey, opt, entities, addValidators.getValidators(), result);
			if (valid.isEmpty()) {
				result.setSuccess(false);
				return result;
			}
			BeforeOperationArgs before = new BeforeOperationArgs(opKey, valid);
			for (AbstractOperationServicePlugIn plugin : plugins) {
				plugin.beforeExecuteOperationTransaction(before);
			}
			if (before.isCancel()) {
				result.setSuccess(false);
				return result;
			}
			snapshot = Store.get().snapshot();
			if ("save".equals(opKey)) {
				for (ExtendedDataEntity bill : valid) {
					Store.get().giveIds(bill.getDataEntity());
				}
			}
			BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, valid);
			for (AbstractOperationServicePlugIn plugin : plugins) {
				plugin.beginOperationTransaction(begin);
			}
			DynamicObject[] bills = begin.getDataEntities();
			standardAction(opKey, entity, bills, stored);
			EndOperationTransactionArgs end = new EndOperationTransactionArgs(opKey, valid);
			end.setDataEntities(bills);
			for (AbstractOperationServicePlugIn plugin : plugins) {
				plugin.endOperationTransaction(end);
			}
			snapshot = null;
			for (DynamicObject bill : bills) {
				result.getSuccessPkIds().add(bill.getPkValue());
			}
			AfterOperationArgs after = new AfterOperationArgs(opKey, valid);
			after.setDataEntities(bills);
			for (AbstractOperationServicePlugIn plugin : plugins) {
				plugin.afterExecuteOperationTransaction(after);
			}
			Events.afterOperation(entity, opKey, result.getSuccessPkIds());
		} catch (RuntimeException ex) {
			if (snapshot != null) {
				Store.get().restore(snapshot);
				result.getSuccessPkIds().clear();
			}
			System.err.println("[op] " + entity + " " + opKey + " failed: " + ex);
			fail(result, ex.getMessage());
		}
		return result;
	}

	private static void fail(OperationResult result, String message) {
		result.setSuccess(false);
		result.setMessage(message);
		OperateErrorInfo info = new OperateErrorInfo();
		info.setMessage(message);
		result.addErrorInfo(info);
	}

	/** Runs the validators; a bill with an error is dropped, warnings are kept in the result. */
	private static List<ExtendedDataEntity> validate(String entity, String opKey, OperateOption opt,
			List<ExtendedDataEntity> entities, List<AbstractValidator> validators, OperationResult result) {
		List<ExtendedDataEntity> valid = new ArrayList<>(entities);
		for (AbstractValidator validator : validators) {
			validator.initialize(entity, opKey, opt, valid.toArray(new ExtendedDataEntity[0]));
			validator.validate();
			for (Map.Entry<ExtendedDataEntity, ValidateResult> e : validator.getResults().entrySet()) {
				result.getValidateResult().getValidateErrors().add(e.getValue());
				if (e.getValue().getAllErrorInfo().stream().anyMatch(i -> i.getLevel() == ErrorLevel.Error)) {
					valid.remove(e.getKey());
					result.setSuccess(false);
				}
			}
		}
		return valid;
	}

	private static void standardAction(String opKey, String entity, DynamicObject[] bills, Map<DynamicObject, DynamicObject> stored) {
		String status = null;
		switch (opKey) {
		case "save":
			break;
		case "submit":
			status = "B";
			break;
		case "audit":
			status = "C";
			break;
		case "unaudit":
			status = "A";
			break;
		case "delete":
			for (DynamicObject bill : bills) {
				Store.get().delete(entity, bill.getPkValue());
			}
			return;
		default:
			return;
		}
		for (DynamicObject bill : bills) {
			if (status != null) {
				bill.set("billstatus", status);
			}
			Store.get().saveChanges(bill, stored.get(bill));
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T newInstance(String className) {
		try {
			return (T) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create " + className, e);
		}
	}
}
