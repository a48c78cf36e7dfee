/*
 * Adds XML naming and lookup of fields by node name to a class mapping. constructFieldMapping
 * filters which fields get a mapping. addFieldMapping indexes each one: a text-node field is kept
 * apart, and the others go into an exact map and an upper-case map keyed by node name.
 * getFieldMappingByXMLNodeName searches those maps, and getXMLNodeName derives and caches the
 * class's element name.
 */
package ca.pelvirex.xml.mapping;

import ca.pelvirex.java.annotations.GetMethod;
import ca.pelvirex.java.annotations.xml.XMLIgnore;
import ca.pelvirex.java.annotations.xml.XMLNodeName;
import ca.pelvirex.java.mapping.ClassMappingImpl;
import ca.pelvirex.java.mapping.FieldMapping;
import ca.pelvirex.java.mapping.FieldMappingImpl;
import ca.pelvirex.java.mapping.MapTo;
import ca.pelvirex.java.spec.argument.ClassSpecification;
import ca.pelvirex.java.util.TextUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class extends ClassMappingImpl to the extent necessary to support XML
 * Transforms
 */
@MapTo.XMLMapTo(value = "class")
@FieldMappingImpl.CollectionTypeOverride(value = "fields:XMLFieldMapping")
public class XMLClassMapping extends ClassMappingImpl {
	private transient static final Logger log = Logger
			.getLogger(XMLClassMapping.class);

	@GetMethod(value = "getXMLNodeName")
	private String xmlNodeName;
	/**
	 * Both maps are filled only through addFieldMapping and stay null until the first non-text
	 * field is added.
	 */
	private transient Map<String, XMLFieldMapping> fieldMappingByXMLNodeName;
	private transient Map<String, XMLFieldMapping> fieldMappingByXMLUpcaseNodeName;
	/**
	 * Only one text-node field is kept; a later one replaces an earlier one.
	 */
	private XMLFieldMapping textNodeMapping;

	public XMLClassMapping() {
		super();
	}

	public XMLClassMapping(XMLPackageMapping mappings,
			Class<?> forClass) {
		super(mappings, forClass);
	}

	public String getXMLNodeName() {
		// Priority is the XMLNodeName annotation, then a name made from the short class name when
		// there is no MapTo, else MapTo's node name. The result is cached on the first call.
		if (xmlNodeName == null) {
			if (forClass.isAnnotationPresent(XMLNodeName.class))
				xmlNodeName = forClass.getAnnotation(XMLNodeName.class).value();
			else if (getMapTo() == null)
				xmlNodeName = TextUtil.makeXMLName(this
						.getShortName(this.forClass));
			else
				xmlNodeName = getMapTo().getNodeName();
		}
		return xmlNodeName;
	}

	public void init() {
		super.init();
	}

	protected FieldMappingImpl constructFieldMapping(Field forField) {

		// Fields marked Ignore or XMLIgnore, and transient fields, get no mapping (null).
		if (forField.isAnnotationPresent(ClassSpecification.Ignore.class)) {
			log.debug("Ignoring @Ignore field: " + forField.getName());
			return null;
		} else if (forField.isAnnotationPresent(XMLIgnore.class)) {
			log.debug("Ignoring @XMLIgnore field: " + forField.getName());
			return null;
		} else if (Modifier.isTransient(forField.getModifiers())) {
			log.debug("Ignoring transient field: " + forField.getName());
			return null;
		}
		return new XMLFieldMapping(this, forField);
	}

	@Override
	public void addFieldMapping(FieldMapping mapping) {
		super.addFieldMapping(mapping);
		// The cast relies on every added mapping being an XMLFieldMapping, which is what
		// constructFieldMapping creates.
		XMLFieldMapping fMapping = (XMLFieldMapping) mapping;
		if (fMapping.isTextNode())
			textNodeMapping = fMapping;
		else {
			// With a null instance the name comes from the annotation or the field name, never
			// from a node-name method.
			String nodeName = fMapping.getXMLNodeName(null);
			if (this.fieldMappingByXMLNodeName == null){
				this.fieldMappingByXMLNodeName = new HashMap<String, XMLFieldMapping>();
				// Both maps are created together, so the upper-case map exists whenever the exact
				// one does.
				this.fieldMappingByXMLUpcaseNodeName = new HashMap<String, XMLFieldMapping>();
			}

			// Two fields with the same node name leave the later one in the map.
			this.fieldMappingByXMLNodeName.put(nodeName, fMapping);
			this.fieldMappingByXMLUpcaseNodeName.put(
					nodeName.toUpperCase(), fMapping);
		}
	}

	public XMLFieldMapping getTextNodeMapping() {
		return textNodeMapping;
	}

	public XMLFieldMapping getFieldMappingByXMLNodeName(String nodeName) {
		return getFieldMappingByXMLNodeName(nodeName, false);
	}

	public XMLFieldMapping getFieldMappingByXMLNodeName(String nodeName, boolean ignoreCase) {
		// A mapping with no indexed fields finds nothing.
		if (fieldMappingByXMLNodeName == null)
			return null;
		Map<String, XMLFieldMapping> map = fieldMappingByXMLNodeName;
		String nn = nodeName;
		if(ignoreCase){
			map = fieldMappingByXMLUpcaseNodeName;
			nn =nodeName.toUpperCase();
		}

		XMLFieldMapping result = map.get(nn);
		if (result == null) {
			// Example: "item" misses, so "items" is tried. With ignoreCase, "ITEM" becomes
			// "ITEMS".
			nn = nn + (ignoreCase ? "S" : "s"); // fall back to the plural form
			result = map.get(nn);
		}

		return result;
	}
}
