// Stand-in for the maker's ca.pelvirex.java.annotations.xml.XMLNodeNameMethod: names the method that gives the XML node name.
package ca.pelvirex.java.annotations.xml;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface XMLNodeNameMethod {
	String value();
}
