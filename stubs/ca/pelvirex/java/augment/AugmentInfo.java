// Stand-in for the maker's ca.pelvirex.java.augment.AugmentInfo: the augments an object carries.
package ca.pelvirex.java.augment;

import java.util.ArrayList;
import java.util.List;

public class AugmentInfo {
	private final ArrayList<Augment> augments = new ArrayList<Augment>();

	public List<Augment> getAugments() {
		return augments;
	}
}
