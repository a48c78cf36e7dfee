// Stand-in for the maker's ca.pelvirex.java.mapping.MappingsImpl: class mappings kept by package.
package ca.pelvirex.java.mapping;

import java.io.InvalidClassException;
import java.util.HashMap;
import java.util.Map;

public abstract class MappingsImpl<T> {
	private final Map<String, PackageMappingImpl<T>> packageMappings = new HashMap<String, PackageMappingImpl<T>>();

	protected abstract PackageMappingImpl<T> constructPackageMapping(Package forPackage);

	public synchronized ClassMapping getClassMapping(Class<?> forClass) throws InvalidClassException {
		if (!isMapable(forClass)) {
			throw new InvalidClassException(forClass.getName(), "not mapable");
		}
		PackageMappingImpl<T> packageMapping = packageMappings.get(forClass.getPackageName());
		if (packageMapping == null) {
			packageMapping = constructPackageMapping(forClass.getPackage());
			packageMappings.put(forClass.getPackageName(), packageMapping);
		}
		return packageMapping.getClassMapping(forClass);
	}

	public boolean isMapable(Class<?> classToMap) {
		return !classToMap.isPrimitive();
	}
}
