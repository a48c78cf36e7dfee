// Stand-in for the maker's ca.pelvirex.java.mapping.FieldMapping: the mapping of one field.
package ca.pelvirex.java.mapping;

public interface FieldMapping {
}
