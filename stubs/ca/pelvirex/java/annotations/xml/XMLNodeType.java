// Stand-in for the maker's ca.pelvirex.java.annotations.xml.XMLNodeType: the kind of XML node a field is written as (element, attribute, text, comment).
package ca.pelvirex.java.annotations.xml;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface XMLNodeType {
	String ATTRIBUTE = "attribute";

	String value();
}
