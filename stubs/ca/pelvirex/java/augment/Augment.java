// Stand-in for the maker's ca.pelvirex.java.augment.Augment: a named augmentation of an object.
package ca.pelvirex.java.augment;

public class Augment {
	private String name;

	public Augment() {
	}

	public Augment(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
