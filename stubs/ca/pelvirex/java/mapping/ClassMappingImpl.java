// Stand-in for the maker's ca.pelvirex.java.mapping.ClassMappingImpl: maps a class's fields by reflection.
package ca.pelvirex.java.mapping;

import ca.pelvirex.java.reflect.ReflectionCache;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;

public class ClassMappingImpl implements ClassMapping {
	protected Class<?> forClass;
	protected Collection<FieldMapping> fields;

	public ClassMappingImpl() {
	}

	public ClassMappingImpl(PackageMappingImpl<?> packageMapping, Class<?> forClass) {
		this.forClass = forClass;
	}

	/** Maps every non-static field of the class and its superclasses. */
	public void init() {
		for (Class<?> curr = forClass; curr != null && curr != Object.class; curr = curr.getSuperclass()) {
			for (Field field : curr.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
					continue;
				}
				FieldMappingImpl<?> mapping = constructFieldMapping(field);
				if (mapping != null) {
					mapping.init();
					addFieldMapping(mapping);
				}
			}
		}
	}

	protected FieldMappingImpl constructFieldMapping(Field forField) {
		return new FieldMappingImpl<Object>(this, forField);
	}

	public void addFieldMapping(FieldMapping mapping) {
		if (fields == null) {
			fields = new ArrayList<FieldMapping>();
		}
		fields.add(mapping);
	}

	public Collection<FieldMapping> getFieldMappings() {
		return fields;
	}

	public FieldMapping getFieldMapping(String javaName) {
		if (fields != null) {
			for (FieldMapping curr : fields) {
				if (((FieldMappingImpl<?>) curr).getName().equals(javaName)) {
					return curr;
				}
			}
		}
		return null;
	}

	public Class<?> getForClass() {
		return forClass;
	}

	public String getForClassAsString() {
		return forClass.getName();
	}

	public String getShortName(Class<?> aClass) {
		return aClass.getSimpleName();
	}

	public MapTo getMapTo() {
		if (forClass.isAnnotationPresent(MapTo.XMLMapTo.class)) {
			return new MapTo(forClass.getAnnotation(MapTo.XMLMapTo.class).value());
		}
		return null;
	}

	public Object createInstance() throws InstantiationException {
		return ReflectionCache.getCache(forClass).newInstance();
	}
}
