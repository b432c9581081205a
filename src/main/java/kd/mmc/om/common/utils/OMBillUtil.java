package kd.mmc.om.common.utils;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;

/**
 * Helpers for the bill forms of the om app.
 */
public class OMBillUtil {

	/**
	 * The option text is a JSON object from bill number to the ids of the rows selected on that
	 * bill, e.g. {"MO001":[1001,1002]}. An absent option, or a bill not named in it, selects nothing.
	 * @return the ids (as strings) of the rows the user selected on the bill with this number
	 */
	public static List<String> getBillSelectRowInfo(String operateOption, String billNo) {
		List<String> rowIds = new ArrayList<>();
		if (StringUtils.isEmpty(operateOption)) {
			return rowIds;
		}
		// Option text that is not a JSON object makes the parse throw. Ids come back as strings
		// whether the JSON held numbers or text.
		JSONArray selected = JSONObject.parseObject(operateOption).getJSONArray(billNo);
		if (selected != null) {
			for (Object rowId : selected) {
				rowIds.add(String.valueOf(rowId));
			}
		}
		return rowIds;
	}
}
