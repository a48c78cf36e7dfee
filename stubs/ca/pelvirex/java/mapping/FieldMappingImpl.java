// Stand-in for the maker's ca.pelvirex.java.mapping.FieldMappingImpl: reads and writes one field by reflection.
package ca.pelvirex.java.mapping;

import ca.pelvirex.java.reflect.ReflectionCache;

import java.io.File;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import ca.pelvirex.java.annotations.GetMethod;
import ca.pelvirex.java.annotations.SetMethod;

public class FieldMappingImpl<T> implements FieldMapping {

	/** Names the element type of a collection field: "field:SimpleClassName", in the annotated class's package. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public static @interface CollectionTypeOverride {
		String value();
	}

	private static final String[] DATE_PATTERNS = { "EEE MMM dd HH:mm:ss zzz yyyy", "EEE, dd MMM yyyy HH:mm:ss zzz" };

	protected Field field;
	protected ClassMappingImpl owner;
	private Class<?> typeAsClass;
	private Method getMethod;
	private Method setMethod;

	public FieldMappingImpl() {
	}

	public FieldMappingImpl(ClassMappingImpl owner, Field field) {
		this.owner = owner;
		this.field = field;
	}

	public boolean init() {
		field.trySetAccessible();
		return true;
	}

	public Field getField() {
		return field;
	}

	public String getName() {
		return field.getName();
	}

	public String getFullName() {
		return field.getDeclaringClass().getName() + "." + field.getName();
	}

	protected String loadGetMethodName() {
		if (field.isAnnotationPresent(GetMethod.class)) {
			return field.getAnnotation(GetMethod.class).value();
		}
		return null;
	}

	protected String loadSetMethodName() {
		if (field.isAnnotationPresent(SetMethod.class)) {
			return field.getAnnotation(SetMethod.class).value();
		}
		return null;
	}

	public Object get(Object instance) throws IllegalAccessException, InvocationTargetException {
		String getName = loadGetMethodName();
		if (getName == null) {
			return field.get(instance);
		}
		if (getMethod == null) {
			try {
				getMethod = ReflectionCache.getCache(instance.getClass()).getDeclaredMethod(getName);
			} catch (NoSuchMethodException e) {
				throw new IllegalAccessException("No get method " + getName + "() for " + getFullName());
			}
			getMethod.setAccessible(true);
		}
		return getMethod.invoke(instance);
	}

	public void set(Object instance, Object value) throws IllegalAccessException {
		String setName = loadSetMethodName();
		if (setName == null) {
			field.set(instance, value);
			return;
		}
		if (setMethod == null) {
			setMethod = findOneArgMethod(instance.getClass(), setName);
			if (setMethod == null) {
				throw new IllegalAccessException("No set method " + setName + "(..) for " + getFullName());
			}
			setMethod.setAccessible(true);
		}
		try {
			setMethod.invoke(instance, value);
		} catch (InvocationTargetException e) {
			throw new IllegalArgumentException("Error in " + setName + " for " + getFullName(), e.getCause());
		}
	}

	public void setFromString(Object instance, String value) throws IllegalAccessException {
		set(instance, getTypeValueFromString(getTypeAsClass(), value));
	}

	public int getInt(Object instance) throws IllegalAccessException, InvocationTargetException {
		return ((Number) get(instance)).intValue();
	}

	/** The field's class; for a collection, the type of its elements. */
	public Class<?> getTypeAsClass() {
		if (typeAsClass == null) {
			Class<?> type = field.getType();
			if (isCollection()) {
				type = Object.class;
				Type generic = field.getGenericType();
				if (generic instanceof ParameterizedType) {
					Type arg = ((ParameterizedType) generic).getActualTypeArguments()[0];
					if (arg instanceof Class) {
						type = (Class<?>) arg;
					} else if (arg instanceof ParameterizedType) {
						type = (Class<?>) ((ParameterizedType) arg).getRawType();
					}
				}
				Class<?> override = findOverride();
				if (override != null) {
					type = override;
				}
			}
			typeAsClass = type;
		}
		return typeAsClass;
	}

	private Class<?> findOverride() {
		Class<?> ownerClass = owner.getForClass();
		CollectionTypeOverride override = ownerClass.getAnnotation(CollectionTypeOverride.class);
		if (override != null) {
			String[] parts = override.value().split(":");
			if (parts.length == 2 && parts[0].trim().equals(field.getName())) {
				String pkg = ownerClass.getPackageName();
				String name = (pkg.length() == 0 ? "" : pkg + ".") + parts[1].trim();
				try {
					return Class.forName(name, false, ownerClass.getClassLoader());
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException("No class " + name + " named by CollectionTypeOverride of " + ownerClass.getName(), e);
				}
			}
		}
		return null;
	}

	public boolean isCollection() {
		return Collection.class.isAssignableFrom(field.getType());
	}

	public boolean isMap() {
		return Map.class.isAssignableFrom(field.getType());
	}

	public boolean isArray() {
		return field.getType().isArray();
	}

	/** True for a field holding an object of its own fields, not a simple value, collection, map or array. */
	public boolean isComplex() {
		return !isCollection() && !isMap() && !isArray() && !isSimpleType(field.getType());
	}

	/** The "add" method for one item of a collection field: items -> addItem(x). */
	public Method getAddMethod() throws NoSuchMethodException {
		String name = field.getName();
		if (name.endsWith("s")) {
			name = name.substring(0, name.length() - 1);
		}
		name = "add" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		Method add = findOneArgMethod(field.getDeclaringClass(), name);
		if (add == null) {
			throw new NoSuchMethodException(field.getDeclaringClass().getName() + "." + name + "(..)");
		}
		add.setAccessible(true);
		return add;
	}

	private static Method findOneArgMethod(Class<?> inClass, String name) {
		for (Class<?> curr = inClass; curr != null; curr = curr.getSuperclass()) {
			for (Method m : curr.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == 1) {
					return m;
				}
			}
		}
		return null;
	}

	private static boolean isSimpleType(Class<?> type) {
		return type.isPrimitive() || type.isEnum() || type.equals(String.class) || type.equals(Boolean.class)
				|| type.equals(Character.class) || Number.class.isAssignableFrom(type) || type.equals(Date.class)
				|| type.equals(URL.class) || type.equals(Class.class) || type.equals(File.class);
	}

	/** The value of the given simple type that the text stands for. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object getTypeValueFromString(Class<?> type, String value) {
		if (value == null || type.equals(String.class) || type.equals(Object.class)) {
			return value;
		}
		String str = value.trim();
		if (type.equals(boolean.class) || type.equals(Boolean.class)) {
			String up = str.toUpperCase();
			return !(up.equals("FALSE") || up.equals("NO") || up.equals("OFF"));
		}
		if (str.length() == 0) {
			return null;
		}
		if (type.equals(int.class) || type.equals(Integer.class)) {
			return Integer.valueOf(str);
		} else if (type.equals(long.class) || type.equals(Long.class)) {
			return Long.valueOf(str);
		} else if (type.equals(double.class) || type.equals(Double.class)) {
			return Double.valueOf(str);
		} else if (type.equals(float.class) || type.equals(Float.class)) {
			return Float.valueOf(str);
		} else if (type.equals(short.class) || type.equals(Short.class)) {
			return Short.valueOf(str);
		} else if (type.equals(byte.class) || type.equals(Byte.class)) {
			return Byte.valueOf(str);
		} else if (type.equals(char.class) || type.equals(Character.class)) {
			return str.charAt(0);
		} else if (type.isEnum()) {
			return Enum.valueOf((Class<Enum>) type, str);
		} else if (type.equals(File.class)) {
			return new File(str);
		} else if (type.equals(URL.class)) {
			try {
				return new URL(str);
			} catch (MalformedURLException e) {
				throw new IllegalArgumentException("Bad URL: " + str, e);
			}
		} else if (type.equals(Class.class)) {
			try {
				return Class.forName(str);
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException("No class: " + str, e);
			}
		} else if (type.equals(Date.class)) {
			return parseDate(str);
		}
		throw new IllegalArgumentException("Not a simple type: " + type.getName());
	}

	private static Date parseDate(String str) {
		try {
			return new Date(Long.parseLong(str));
		} catch (NumberFormatException e) {
			// not a time in milliseconds
		}
		for (String pattern : DATE_PATTERNS) {
			try {
				return new SimpleDateFormat(pattern, Locale.ENGLISH).parse(str);
			} catch (ParseException e) {
				// try the next form
			}
		}
		throw new IllegalArgumentException("Bad date: " + str);
	}
}
