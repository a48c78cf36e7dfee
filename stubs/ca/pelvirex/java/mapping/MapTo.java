// Stand-in for the maker's ca.pelvirex.java.mapping.MapTo: the node name a class is mapped to.
package ca.pelvirex.java.mapping;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class MapTo {

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public static @interface XMLMapTo {
		String value();
	}

	private final String nodeName;

	public MapTo(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getNodeName() {
		return nodeName;
	}
}
