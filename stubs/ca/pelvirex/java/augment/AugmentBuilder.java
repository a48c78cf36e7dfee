// Stand-in for the maker's ca.pelvirex.java.augment.AugmentBuilder: holds the marker for augment interceptors.
package ca.pelvirex.java.augment;

public class AugmentBuilder {
	public interface AugmentInterceptor {
	}
}
