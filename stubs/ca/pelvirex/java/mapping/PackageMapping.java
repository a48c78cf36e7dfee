// Stand-in for part of the maker's ca.pelvirex.java.mapping framework: the class mappings of one package, kept by class.
// The hooks are declared in this class, which is not generic, so that a subclass of the raw PackageMappingImpl overrides them.
package ca.pelvirex.java.mapping;

import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class PackageMapping {
	protected Package forPackage;
	protected Collection<ClassMapping> classMappings = new ArrayList<ClassMapping>();
	private final Map<Class<?>, ClassMapping> byClass = new HashMap<Class<?>, ClassMapping>();

	protected abstract ClassMappingImpl constructClassMapping(Class<?> forClass) throws InvalidClassException;

	protected void afterCreateClassMapping(ClassMapping mapping) throws InvalidClassException {
	}

	public synchronized ClassMapping getClassMapping(Class<?> forClass) throws InvalidClassException {
		ClassMapping mapping = byClass.get(forClass);
		if (mapping == null) {
			ClassMappingImpl created = constructClassMapping(forClass);
			created.init();
			afterCreateClassMapping(created);
			byClass.put(forClass, created);
			classMappings.add(created);
			mapping = created;
		}
		return mapping;
	}
}
