// Stand-in for the maker's ca.pelvirex.java.proxy.LazyLoading: an object whose lazy loading can be switched.
package ca.pelvirex.java.proxy;

public interface LazyLoading {
	void setLazyLoading(boolean lazyLoading);
}
