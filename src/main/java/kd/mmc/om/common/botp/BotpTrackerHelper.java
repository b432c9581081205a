package kd.mmc.om.common.botp;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Traces the bills pushed down from source entry rows, through the link rows that push and save
 * leave on the targets.
 */
public class BotpTrackerHelper {

	/**
	 * @return source entry id -> ids of the downstream bills of the target entity
	 */
	public static Map<Object, Set<Object>> trackDown(String sourceEntity, String sourceEntryKey, String targetEntity,
			Long[] sourceEntryIds) {
		return trackDown(sourceEntity, sourceEntryKey, Collections.singletonList(targetEntity), sourceEntryIds);
	}

	/**
	 * @return source entry id -> ids of the downstream bills of any of the target entities
	 */
	public static Map<Object, Set<Object>> trackDown(String sourceEntity, String sourceEntryKey,
			List<String> targetEntities, Long[] sourceEntryIds) {
		throw new UnsupportedOperationException("issue 5: BotpTrackerHelper.trackDown");
	}
}
