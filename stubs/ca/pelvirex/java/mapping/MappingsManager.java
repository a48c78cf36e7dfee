// Stand-in for the maker's ca.pelvirex.java.mapping.MappingsManager: one instance of each kind of mappings.
package ca.pelvirex.java.mapping;

import java.util.HashMap;
import java.util.Map;

public class MappingsManager {
	private static final Map<Class<?>, Object> mappingsByClass = new HashMap<Class<?>, Object>();

	@SuppressWarnings("unchecked")
	public static synchronized <T> T getMappings(Class<T> mappingsClass) {
		Object mappings = mappingsByClass.get(mappingsClass);
		if (mappings == null) {
			try {
				mappings = mappingsClass.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot create mappings: " + mappingsClass.getName(), e);
			}
			mappingsByClass.put(mappingsClass, mappings);
		}
		return (T) mappings;
	}
}
