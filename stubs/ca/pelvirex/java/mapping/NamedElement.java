// Stand-in for the maker's ca.pelvirex.java.mapping.NamedElement: something known by a name.
package ca.pelvirex.java.mapping;

public class NamedElement {
	protected String name;

	protected NamedElement() {
	}

	public NamedElement(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
