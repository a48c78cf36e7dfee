// Stand-in for the maker's ca.pelvirex.java.annotations.xml.XMLCollectionCSV: a collection written as comma separated values.
package ca.pelvirex.java.annotations.xml;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface XMLCollectionCSV {
}
