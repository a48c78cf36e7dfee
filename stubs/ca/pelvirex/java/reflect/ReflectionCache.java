// Stand-in for the maker's ca.pelvirex.java.reflect.ReflectionCache: reflection look-ups for one class, kept per class.
package ca.pelvirex.java.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.objenesis.ObjenesisException;
import org.objenesis.ObjenesisStd;

public class ReflectionCache {
	private static final Map<Class<?>, ReflectionCache> caches = new ConcurrentHashMap<Class<?>, ReflectionCache>();
	private static final ObjenesisStd objenesis = new ObjenesisStd();

	private final Class<?> forClass;

	private ReflectionCache(Class<?> forClass) {
		this.forClass = forClass;
	}

	public static ReflectionCache getCache(Class<?> forClass) {
		return caches.computeIfAbsent(forClass, ReflectionCache::new);
	}

	/** A new instance through the no-argument constructor of any visibility, else without any constructor. */
	public Object construct() throws InstantiationException {
		try {
			Constructor<?> ctor = forClass.getDeclaredConstructor();
			ctor.setAccessible(true);
			return ctor.newInstance();
		} catch (NoSuchMethodException | RuntimeException e) {
			// no usable no-argument constructor
		} catch (ReflectiveOperationException e) {
			InstantiationException ie = new InstantiationException("Error constructing " + forClass.getName());
			ie.initCause(e);
			throw ie;
		}
		try {
			return objenesis.newInstance(forClass);
		} catch (ObjenesisException | InstantiationError e) {
			InstantiationException ie = new InstantiationException("Cannot instantiate " + forClass.getName());
			ie.initCause(e);
			throw ie;
		}
	}

	public Object newInstance() throws InstantiationException {
		return construct();
	}

	/** The no-argument method of that name, declared in the class or a superclass. */
	public Method getDeclaredMethod(String name) throws NoSuchMethodException {
		for (Class<?> curr = forClass; curr != null; curr = curr.getSuperclass()) {
			try {
				return curr.getDeclaredMethod(name);
			} catch (NoSuchMethodException e) {
				// look further up
			}
		}
		throw new NoSuchMethodException(forClass.getName() + "." + name + "()");
	}

	public boolean eventuallyExtends(Class<?> superClass) {
		for (Class<?> curr = forClass; curr != null; curr = curr.getSuperclass()) {
			if (curr.equals(superClass)) {
				return true;
			}
		}
		return false;
	}

	public boolean eventuallyImplements(Class<?> anInterface) {
		return anInterface.isInterface() && anInterface.isAssignableFrom(forClass);
	}
}
