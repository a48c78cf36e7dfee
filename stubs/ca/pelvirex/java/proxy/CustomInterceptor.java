// Stand-in for the maker's ca.pelvirex.java.proxy.CustomInterceptor: an interceptor that declares the interfaces it implements.
package ca.pelvirex.java.proxy;

import java.util.ArrayList;
import java.util.List;

public abstract class CustomInterceptor {
	private final List<Class<?>> implemented = new ArrayList<Class<?>>();

	protected CustomInterceptor() {
		define();
	}

	protected abstract void define();

	protected void implement(Class<?> iface) {
		implemented.add(iface);
	}
}
