// Stand-in for the maker's ca.pelvirex.java.annotations.xml.XMLCollectionInline: a collection whose items stand directly in the owner's element.
package ca.pelvirex.java.annotations.xml;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface XMLCollectionInline {
}
