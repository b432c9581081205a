// Stand-in of the host platform: the command-line runner that plays the host. It loads a JSON
// data file into the store, runs one user action through the real pipelines, prints the result
// as JSON and writes the store back to the same file. Nested operations, service calls and
// events are logged on stderr.
//   op DB ENTITY OPKEY ID... [--option k=v]...   a toolbar operation on stored bills
//   save DB ENTITY BILL.json [--option k=v]...   Save of a bill typed into a form
//   push DB RULE_ID ID[:ENTRY_ID]...             push down; targets saved through their save
//   draw DB RULE_ID TARGET_BILL.json             the sources a target may draw from
//   import DB ENTITY ROWS.json                   batch import, one bill per array element
// --user ID sets the current user (UserServiceHelper.getCurrentUserId).
package kd.bos.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

public final class Runner {
	private Runner() {
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: op DB ENTITY OPKEY ID... | save DB ENTITY BILL.json | push DB RULE_ID ID[:ENTRY_ID]..."
					+ " | draw DB RULE_ID TARGET_BILL.json | import DB ENTITY ROWS.json  [--option k=v] [--user ID]");
			System.exit(2);
		}
		System.out.println(JSON.toJSONString(run(args), SerializerFeature.PrettyFormat));
	}

	/** Runs one command on the data file and answers what is printed. */
	public static JSONObject run(String... args) throws IOException {
		List<String> words = new ArrayList<>();
		OperateOption option = OperateOption.create();
		System.clearProperty("runner.user");
		for (int i = 0; i < args.length; i++) {
			if ("--option".equals(args[i])) {
				String[] pair = args[++i].split("=", 2);
				option.setVariableValue(pair[0], pair.length > 1 ? pair[1] : "");
			} else if ("--user".equals(args[i])) {
				System.setProperty("runner.user", args[++i]);
			} else {
				words.add(args[i]);
			}
		}
		Path db = Paths.get(words.get(1));
		Store store = Store.reset();
		if (Files.exists(db)) {
			Json.load(store, parse(db));
		}
		JSONObject output;
		switch (words.get(0)) {
		case "op":
			output = toJson(Operations.execute(words.get(3), words.get(2),
					words.subList(4, words.size()).stream().map(Long::valueOf).toArray(), option));
			break;
		case "save":
			DynamicObject bill = Json.toObject(DynamicObjectType.of(words.get(2)), parse(Paths.get(words.get(3))), null);
			output = toJson(Operations.execute("save", words.get(2), new Object[] { bill }, option));
			break;
		case "push":
			output = Converts.push(words.get(2), words.subList(3, words.size()));
			break;
		case "draw":
			output = Converts.draw(words.get(2), parse(Paths.get(words.get(3))));
			break;
		case "import":
			output = Imports.run(words.get(2), parse(Paths.get(words.get(3))));
			break;
		default:
			throw new IllegalArgumentException("unknown command " + words.get(0));
		}
		Files.write(db, JSON.toJSONString(Json.dump(Store.get()), SerializerFeature.PrettyFormat,
				SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8));
		return output;
	}

	/** A JSON file (object or array), its keys in their written order. */
	@SuppressWarnings("unchecked")
	static <T> T parse(Path path) throws IOException {
		return (T) JSON.parse(new String(Files.readAllBytes(path), StandardCharsets.UTF_8), Feature.OrderedField);
	}

	static JSONObject toJson(OperationResult result) {
		JSONObject json = new JSONObject(true);
		json.put("success", result.isSuccess());
		json.put("successPkIds", result.getSuccessPkIds());
		json.put("message", result.getMessage());
		JSONArray messages = new JSONArray();
		for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
			JSONObject message = new JSONObject(true);
			message.put("pk", info.getPkValue());
			message.put("level", info instanceof OperateErrorInfo ? String.valueOf(((OperateErrorInfo) info).getLevel()) : null);
			message.put("message", info.getMessage());
			messages.add(message);
		}
		json.put("messages", messages);
		return json;
	}
}
