// Stand-in of the host platform: collects the messages by source row, the failed bills and the rows counted by a batch import.
package kd.bos.entity.plugin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ImportLogger {
	private final Map<Integer, List<String>> messages = new TreeMap<>();
	private int failed;
	private int totalRow;

	public void log(int rowIndex, String message) {
		messages.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(message);
	}

	public void log(int rowIndex, Throwable error) {
		StringWriter trace = new StringWriter();
		error.printStackTrace(new PrintWriter(trace));
		log(rowIndex, trace.toString());
	}

	public void fail() {
		failed++;
	}

	public void signTotalRow(int rows) {
		totalRow += rows;
	}

	public Map<Integer, List<String>> getMessages() {
		return messages;
	}

	public int getFailed() {
		return failed;
	}

	public int getTotalRow() {
		return totalRow;
	}
}
