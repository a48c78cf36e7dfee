// Stand-in for the maker's ca.pelvirex.java.proxy.Proxy: an object standing for an instance of another class.
package ca.pelvirex.java.proxy;

public interface Proxy<T> {
	Class<T> getResolvedClass();
}
