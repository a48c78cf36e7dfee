/*
 * Adds XML naming and node kinds to a field mapping. getXMLNodeName takes the name from an
 * XMLNodeName annotation, else from a method named by XMLNodeNameMethod and called on the
 * instance, else from the field name. The name is cached unless a name method makes it depend on
 * the instance. XMLGetMethod and XMLSetMethod override the accessor names, and the node-kind
 * checks read the field's annotations on each call. init builds the XMLNode for this field.
 */
package ca.pelvirex.xml.mapping;

import ca.pelvirex.java.annotations.StringLength;
import ca.pelvirex.java.annotations.xml.XMLNodeName;
import ca.pelvirex.java.annotations.xml.XMLNodeNameMethod;
import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.java.mapping.FieldMappingImpl;
import ca.pelvirex.java.mapping.MapTo;
import ca.pelvirex.java.util.TextUtil;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.apache.log4j.Logger;

/**
 * This class extends FieldMappingImpl to add the methods needed for XML
 * mapping
 */
@MapTo.XMLMapTo(value="field")
public class XMLFieldMapping extends FieldMappingImpl<XMLFieldMapping> {
	private static final Logger log = Logger.getLogger(XMLFieldMapping.class);

	@XMLNodeName(value="xml")
	private XMLNode xmlElement = null;
	private String xmlNodeName;
	/**
	 * Boxed, so that null means the annotation has not been checked yet.
	 */
	private Boolean hasXMLNodeNameMethod;

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public static @interface XMLGetMethod {
		String value();
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public static @interface XMLSetMethod {
		String value();
	}

	protected XMLFieldMapping() {
		super();
	}

	public XMLFieldMapping(XMLClassMapping owner, Field forField) {
		super(owner, forField);
	}

	public boolean init() {
		super.init();
		xmlElement = new XMLNode(this);
		return true;
	}

	public String getXMLNodeName(Object instance) {
		String xmlNodeName = this.xmlNodeName;
		if (xmlNodeName == null) {
			if (getField().isAnnotationPresent(XMLNodeName.class))
				xmlNodeName = getField().getAnnotation(XMLNodeName.class).value();
			else {
				// The name method is tried only when an instance is given. With null, the name
				// falls through to the field name.
				if (instance != null && this.hasXMLNodeNameMethod()) {
					String nodeNameMethod = this.getField().getAnnotation(
							XMLNodeNameMethod.class).value();
					try {
						Method m = instance.getClass().getMethod(
								nodeNameMethod);
						Object v = m.invoke(instance);
						// A null result keeps the fallback. Any other value is turned into text by
						// concatenation, for example 7 becomes "7".
						if (v != null)
							xmlNodeName = v + "";
					} catch (NoSuchMethodException e) {
						log.warn("No method: "
								+ instance.getClass().getName()
								+ "."
								+ nodeNameMethod
								+ "()\n"
								+ "as indicated in XMLNodeNameMethod annotation for class: "
								+ instance.getClass().getName() + "\n"
								+ "please implement method or remove declaration.");
					} catch (Exception e) {
						log.warn("Error invoking: " + instance.getClass().getName() + "."
								+ nodeNameMethod + "()", e);
					}
				}

				if (xmlNodeName == null) {
					String name = this.getName();
					// The name is cut at the first "$" before conversion, so "items$1" becomes
					// "items".
					if (name.contains("$")) {
						name = name.substring(0, name.indexOf("$"));
					}
					xmlNodeName = TextUtil.makeXMLName(name);
				}
			}
		}
		// The name is cached only when it cannot vary by instance.
		if (!hasXMLNodeNameMethod())
			this.xmlNodeName = xmlNodeName;
		return xmlNodeName;
	}

	@Override
	protected String loadGetMethodName() {
		// The annotation's value is used as the getter name in place of the inherited default.
		if (this.field.isAnnotationPresent(XMLGetMethod.class))
			return this.field.getAnnotation(XMLGetMethod.class).value();
		return super.loadGetMethodName();
	}

	@Override
	protected String loadSetMethodName() {
		if (this.field.isAnnotationPresent(XMLSetMethod.class))
			return this.field.getAnnotation(XMLSetMethod.class).value();
		return super.loadSetMethodName();
	}

	public boolean hasXMLNodeNameMethod() {
		if (hasXMLNodeNameMethod == null)
			hasXMLNodeNameMethod = getField().isAnnotationPresent(
					XMLNodeNameMethod.class);
		return hasXMLNodeNameMethod;
	}

	public XMLNode getXMLNode() {
		return xmlElement;
	}

	public void setXMLElement(XMLNode element) {
		xmlElement = element;
	}

	/**
	 * Also true when there is no field at all.
	 */
	public boolean isTransient() {
		if (this.getField() != null && !Modifier.isTransient(this.getField().getModifiers())) {
			return false;
		}
		return true;
	}

	public boolean isCharData() {
		if (this.getField() != null) {
			// Character data means CharData set to true, or a plain String field without
			// StringLength. A String field with StringLength counts only if CharData says so.
			if ((this.getField().isAnnotationPresent(CharData.class) && this
					.getField().getAnnotation(CharData.class).value())
					|| (this.getField().getType().equals(String.class) && !this.getField().isAnnotationPresent(
							StringLength.class))) {
				return true;
			}
		}
		return false;
	}

	public boolean isTextNode() {
		// Only the XMLNodeType value "text" marks a text node.
		if (this.getField().isAnnotationPresent(XMLNodeType.class)) {
			if ("text".equals(this.getField().getAnnotation(XMLNodeType.class)
					.value()))
				return true;
		}
		return false;
	}

	public boolean isCommentNode() {
		if (this.getField().isAnnotationPresent(XMLNodeType.class)) {
			if ("comment".equals(this.getField().getAnnotation(
					XMLNodeType.class).value()))
				return true;
		}
		return false;
	}
}
