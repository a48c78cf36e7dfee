// Stand-in for the maker's ca.pelvirex.java.mapping.ClassMapping: the mapping of one class's fields.
package ca.pelvirex.java.mapping;

import java.util.Collection;

public interface ClassMapping {
	Collection<FieldMapping> getFieldMappings();

	Class<?> getForClass();
}
