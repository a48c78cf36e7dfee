/*
 * Describes how a field appears in XML: its node kind, "element" unless XMLNodeType says
 * otherwise, and its name.
 */
package ca.pelvirex.xml.mapping;

import ca.pelvirex.java.annotations.xml.XMLNodeName;
import ca.pelvirex.java.annotations.xml.XMLNodeNameMethod;
import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.java.mapping.MapTo;
import ca.pelvirex.java.mapping.NamedElement;
import ca.pelvirex.java.util.TextUtil;

@MapTo.XMLMapTo(value = "xml")
public class XMLNode extends NamedElement {

	/**
	 * The node kind is itself marked as an attribute node.
	 */
	@XMLNodeType(value = "attribute")
	public String node = "element";

	private String nodeNameMethod;

	protected XMLNode() {
		super();
	}

	XMLNode(XMLFieldMapping mapping) {
		super(mapping.getField().getName());
		if (mapping.getField().isAnnotationPresent(XMLNodeType.class)) {
			node = mapping.getField().getAnnotation(XMLNodeType.class).value();
		}

		// Priority is the XMLNodeName value, then a recorded name method (the name stays the field
		// name), then a name derived from the field.
		if (mapping.getField().isAnnotationPresent(XMLNodeName.class)) {
			name = mapping.getField().getAnnotation(XMLNodeName.class).value();
		} else if (mapping.getField().isAnnotationPresent(
				XMLNodeNameMethod.class)) {
			nodeNameMethod = mapping.getField().getAnnotation(
					XMLNodeNameMethod.class).value();
		} else {
			// Collections lose a trailing "s", so "orderItems" becomes "orderItem" before
			// separateUpcases with "-" and lower-casing.
			if (mapping.isCollection()) {
				if (name.charAt(name.length() - 1) == 's') { // remove plural
																// if plural
					name = name.substring(0, name.length() - 1);
				}
			}
			name = TextUtil.separateUpcases(name, "-").toLowerCase();
		}
	}

	private void setNodeType(String nodeType) {
		node = nodeType;
	}

	public String toString() {
		return this.getClass().getName() + " " + super.toString() + " type:"
				+ node;
	}

	public boolean isElement() {
		return "element".equals(node);
	}

	public boolean isAttribute() {
		return "attribute".equals(node);
	}

	public boolean isText() {
		return "text".equals(node);
	}

	public boolean isComment() {
		return "comment".equals(node);
	}
}
