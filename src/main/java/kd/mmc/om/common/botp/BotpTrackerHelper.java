package kd.mmc.om.common.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Traces the bills pushed down from source entry rows, through the link rows that push and save
 * leave on the targets: a target entry row's "<entry>_lk" rows name the source entry row by
 * "<entry>_lk_sid" (entry ids are unique, so the source table id is not compared).
 */
public class BotpTrackerHelper {

	/**
	 * @return source entry id -> ids of the downstream bills of the target entity
	 */
	public static Map<Object, Set<Object>> trackDown(String sourceEntity, String sourceEntryKey, String targetEntity,
			Long[] sourceEntryIds) {
		// A single target entity is tracked the same way as a list holding only that entity.
		return trackDown(sourceEntity, sourceEntryKey, Collections.singletonList(targetEntity), sourceEntryIds);
	}

	/**
	 * @return source entry id -> ids of the downstream bills of any of the target entities
	 */
	public static Map<Object, Set<Object>> trackDown(String sourceEntity, String sourceEntryKey,
			List<String> targetEntities, Long[] sourceEntryIds) {
		// A set gives a fast lookup for every link row. Duplicate source ids collapse into one,
		// and a null array throws here.
		Set<Long> ids = new HashSet<>(Arrays.asList(sourceEntryIds));
		Map<Object, Set<Object>> result = new LinkedHashMap<>();
		for (String targetEntity : targetEntities) {
			for (DynamicObject bill : BusinessDataServiceHelper.load(targetEntity, "id",
					new QFilter[] { new QFilter("1", "=", 1) })) {
				// Every property of the bill is tried, and only those holding an entry collection
				// are walked, so the entry keys need not be known beforehand.
				for (String entryKey : new ArrayList<>(bill.getDataEntityType().getProperties().keySet())) {
					Object rows = bill.get(entryKey);
					if (!(rows instanceof DynamicObjectCollection)) {
						continue;
					}
					for (DynamicObject row : (DynamicObjectCollection) rows) {
						for (DynamicObject link : row.getDynamicObjectCollection(entryKey + "_lk")) {
							Long sid = link.getLong(entryKey + "_lk_sid");
							if (ids.contains(sid)) {
								// A bill reached through several rows or entries is listed once
								// per source id. Source ids with no downstream bill get no key at
								// all.
								result.computeIfAbsent(sid, k -> new LinkedHashSet<>()).add(bill.getPkValue());
							}
						}
					}
				}
			}
		}
		return result;
	}
}
