// Stand-in of the host platform: the bills and entry rows of a convert, found by entity or entry key.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExtendedDataEntitySet {
	private final Map<String, List<ExtendedDataEntity>> entities = new LinkedHashMap<>();

	public void add(String entityKey, ExtendedDataEntity entity) {
		entities.computeIfAbsent(entityKey, k -> new ArrayList<>()).add(entity);
	}

	public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
		List<ExtendedDataEntity> found = entities.get(entityKey);
		return found == null ? new ExtendedDataEntity[0] : found.toArray(new ExtendedDataEntity[found.size()]);
	}
}
