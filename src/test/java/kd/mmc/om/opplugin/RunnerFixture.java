package kd.mmc.om.opplugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runner;

/** Runs the runner on a temporary data file, as a user would, and reads the file back. */
public class RunnerFixture {
	/**
	 * Each fixture has its own temp directory, so tests never share data files.
	 */
	private final Path dir;
	private final Path db;

	public RunnerFixture(String data) throws IOException {
		dir = Files.createTempDirectory("om");
		db = dir.resolve("db.json");
		// Every single quote becomes a double quote, including any inside values, so the JSON can
		// be written in Java strings.
		Files.write(db, data.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
	}

	/** A file holding the given JSON (single quotes stand for double quotes). */
	public String file(String json) throws IOException {
		Path file = Files.createTempFile(dir, "bill", ".json");
		Files.write(file, json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
		return file.toString();
	}

	/** Runs COMMAND with the data file as its first argument. */
	public JSONObject run(String command, String... args) throws IOException {
		List<String> words = new ArrayList<>();
		words.add(command);
		// The data file is always the second word, right after the command.
		words.add(db.toString());
		words.addAll(Arrays.asList(args));
		return Runner.run(words.toArray(new String[0]));
	}

	public JSONArray records(String entity) throws IOException {
		// The file is read afresh on each call, so it reflects what the last run wrote.
		JSONArray records = JSON.parseObject(new String(Files.readAllBytes(db), StandardCharsets.UTF_8)).getJSONArray(entity);
		// An entity with no records reads as an empty array, not null.
		return records == null ? new JSONArray() : records;
	}

	public JSONObject record(String entity, long id) throws IOException {
		for (Object record : records(entity)) {
			if (((JSONObject) record).getLongValue("id") == id) {
				return (JSONObject) record;
			}
		}
		// Returns null when no record has the id.
		return null;
	}

	/** The messages of a runner result, joined. */
	public static String messages(JSONObject result) {
		StringBuilder text = new StringBuilder();
		for (Object message : result.getJSONArray("messages")) {
			text.append(((JSONObject) message).getString("message")).append('\n');
		}
		return text.toString();
	}
}
