// Stand-in for the maker's ca.pelvirex.java.cache.CacheManager: one shared, thread-safe map of cached values.
package ca.pelvirex.java.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CacheManager {
	private static final CacheManager manager = new CacheManager();

	private final Map<Object, Object> items = Collections.synchronizedMap(new HashMap<Object, Object>());

	private CacheManager() {
	}

	public static CacheManager getManager() {
		return manager;
	}

	public Object getValue(Object key) {
		return items.get(key);
	}

	public void addItem(Object key, Object value) {
		items.put(key, value);
	}
}
