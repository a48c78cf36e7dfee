// Stand-in for the maker's ca.pelvirex.java.augment.Augmented: an object that carries augments.
package ca.pelvirex.java.augment;

public interface Augmented {
	AugmentInfo getAugments();
}
