// Stand-in for the maker's ca.pelvirex.java.annotations.xml.XMLNodeName: the XML node name of a class or field.
package ca.pelvirex.java.annotations.xml;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface XMLNodeName {
	String value();
}
