/*
 * Runtime field annotation. XMLFieldMapping.isCharData treats a field as character data when this
 * annotation is present with value true, the default.
 */
package ca.pelvirex.xml.mapping;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CharData {
	boolean value() default true;
}
