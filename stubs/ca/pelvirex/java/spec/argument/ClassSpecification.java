// Stand-in for the maker's ca.pelvirex.java.spec.argument.ClassSpecification: holds the @Ignore marker for fields that mappings skip.
package ca.pelvirex.java.spec.argument;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class ClassSpecification {
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface Ignore {
	}
}
