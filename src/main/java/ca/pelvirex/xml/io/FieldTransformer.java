/*
 * Converts single mapped fields between Java objects and W3C DOM nodes for an enclosing
 * ClassTransformer, which supplies settings such as showTypes, inlineCollections, relativePaths
 * and baseDir. A caller sets the field mapping, then either calls marshalTo with the owning object
 * to append output under a parent node, or sets the instance and calls transformFrom with a node
 * to write the parsed value back into the field. Dates, files, simple values, collections, maps,
 * arrays and Properties each have their own layout. Nested objects are handed to new
 * ClassTransformer instances. transformFrom clears the mapping and instance when it returns
 * normally, so both must be set again before each read.
 */
package ca.pelvirex.xml.io;

import ca.pelvirex.java.annotations.Description;
import ca.pelvirex.java.annotations.xml.XMLCollectionCSV;
import ca.pelvirex.java.annotations.xml.XMLCollectionInline;
import ca.pelvirex.java.annotations.xml.XMLNodeNameMethod;
import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.java.mapping.FieldMappingImpl;
import ca.pelvirex.java.proxy.LazyLoading;
import ca.pelvirex.java.proxy.Proxy;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.xml.mapping.XMLFieldMapping;

import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Keeps the current mapping and read target in fields, so calls for different fields must set them
 * in turn.
 */
public class FieldTransformer {
	private static final Logger log = Logger.getLogger(FieldTransformer.class);
	/**
	 * Writes the readable date text, and its pattern string goes into the format attribute so
	 * parseObjectFrom can parse that text back; each transformer has its own instance.
	 */
	private final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
	private XMLFieldMapping mapping;
	private Object instance;
	private Collection<String> stack;
	/**
	 * Source of shared settings and parent for nested ClassTransformers; many branches read its
	 * fields directly, so those paths need it set.
	 */
	private ClassTransformer classTransformer;

	/**
	 * Used with an owning ClassTransformer whose settings govern both output and input.
	 */
	FieldTransformer(ClassTransformer classTransformer) {
		this.classTransformer = classTransformer;
	}

	FieldTransformer(ClassTransformer classTransformer,
			Collection<String> stack) {
		this(classTransformer);
		this.stack = stack;
	}

	/**
	 * Leaves classTransformer null; in marshalTo a null classTransformer sends collections to the
	 * inline branch.
	 */
	public FieldTransformer() {
	}

	/**
	 * Must be called before marshalTo or transformFrom, which both throw TransformerError without
	 * a mapping; transformFrom resets it to null after a normal return.
	 */
	public void setFieldMapping(XMLFieldMapping mapping) {
		this.mapping = mapping;
	}

	/**
	 * Appends the mapped field of instance under parent, choosing the output by the mapping's XML
	 * node kind: text, comment, element or attribute. Reading and writing run with lazy loading
	 * switched off on the object involved, and it is switched back on afterwards even on failure.
	 * Throws TransformerError if the mapping is unset, the value cannot be read, or the node kind
	 * matches no branch.
	 */
	public void marshalTo(Document doc, Node parent, Object instance) throws TransformerError {
		Object value = null;
		if (mapping == null) {
			throw new TransformerError("Set mapping before marshalling.");
		}
		if (parent == null) {
			throw new NullPointerException("Parent is null");
		}

		if (mapping.getXMLNode() == null) {
			throw new RuntimeException("Internal error, expected xml element for mapping: "
					+ mapping.getFullName()
					+ " ("
					+ mapping.getClass().getName() + ")");
		}
		try {
			// Lazy loading is off only around the read so the getter sees loaded data; the finally
			// restores it even if get throws.
			if (instance instanceof LazyLoading) {
				((LazyLoading)instance).setLazyLoading(false);
			}
			try {
				value = mapping.get(instance);
			} finally {
				if (instance instanceof LazyLoading) {
					((LazyLoading)instance).setLazyLoading(true);
				}
			}
			// Class values are written by name, e.g. java.lang.String, so they take the string
			// paths.
			if (value != null && value instanceof Class<?>) {
				value = ((Class<?>)value).getName();
			}
			// The value stays non-lazy until the outer finally at the end of this method, which
			// covers all nested writing.
			if(value instanceof LazyLoading) {
				((LazyLoading)value).setLazyLoading(false);
			}
		} catch (Exception e) {
			throw new TransformerError(
					"Error getting value for field: "
							+ mapping.getFullName(), e);
		}
		try {
			String comment = null;
			Field field = mapping.getField();
			// A Description annotation becomes a DOM comment before an element, or a @param line
			// for an attribute.
			if (field != null && field.isAnnotationPresent(Description.class)) {
				comment = field.getAnnotation(Description.class).value();
			}

			// An empty rendering writes nothing here and falls through; the later text/comment
			// check then returns without output.
			if (mapping.getXMLNode().isText() && value != null && (""+value).length() > 0) {
				// The text is encoded to UTF-8 bytes and decoded back before it becomes a node.
				String strVal = new String(("" + value).getBytes(Charset
						.forName("utf-8")), Charset.forName("utf-8"));

				Node n = null;
				if (mapping.isCharData()) {
					n = doc.createCDATASection(strVal);
				} else {
					n = doc.createTextNode(strVal);
				}
				parent.appendChild(n);
				return;
			}

			// Comment-kind fields are written as a CDATA section framed by newline text nodes, not
			// as a DOM comment; e.g. value abc gives a newline, a CDATA holding
			// newline-abc-newline, and another newline.
			if (mapping.getXMLNode().isComment() && value != null) {
				String strVal = new String(("\n" + value + "\n").getBytes(
						Charset.forName("utf-8")), Charset.forName("utf-8"));
				parent.appendChild(doc.createTextNode("\n"));
				Node n = doc.createCDATASection(strVal);
				parent.appendChild(n);
				parent.appendChild(doc.createTextNode("\n"));
				return;
			}

			if (mapping.getXMLNode().isElement()) {
				// Null element values write nothing, not even the description comment.
				if (value == null) {
					return;
				}
				if (comment != null) {
					parent.appendChild(doc.createComment(" " + comment + " "));
				}
				// The node name may depend on the owning instance, so it is asked on every call.
				String nodeName = mapping.getXMLNodeName(instance);
				Class<?> type = value.getClass();
				// Proxies are classified by the class they resolve to, not by the proxy class.
				if (value instanceof Proxy) {
					type = ((Proxy)value).getResolvedClass();
				}

				// Dates keep both forms: milliseconds in time for exact reading, and formatted
				// text for people. Example: epoch 0 gives time="0" plus text in DATE_FORMAT's
				// pattern; a time later than the current clock also gets in-future="true".
				if (value instanceof Date) {

					Element elem = doc.createElement(nodeName);
					parent.appendChild(elem);
					long asTime = ((Date) value).getTime();
					String timeStr = "" + asTime;
					elem.setAttribute("time", timeStr);
					elem.setAttribute("format", DATE_FORMAT.toPattern());
					elem.appendChild(doc.createTextNode(DATE_FORMAT.format((Date) value)));
					if (asTime > System.currentTimeMillis()) {
						elem.setAttribute("in-future", "true");
					}
					return;
				}
				if (value instanceof File) {

					String valStr = (value != null ? ((File) value)
							.getAbsolutePath() : null);

					if (valStr != null) {
						// With relativePaths and a baseDir, paths inside the base are written
						// relative to it. Example: base /data and file /data/a/b.txt give a/b.txt;
						// the base itself gives an empty string; /database/x is not matched
						// because the prefix must end at a separator.
						if (classTransformer.baseDir != null
								&& classTransformer.relativePaths) {
							String baseAbs = classTransformer.baseDir.getAbsolutePath();
							if (valStr.equals(baseAbs) || valStr.startsWith(baseAbs + File.separator)) {
								if (valStr.equals(baseAbs)) {
									valStr = "";
								} else {
									valStr = valStr.substring(baseAbs.length() + 1); // +1 for slash
								}
							}
						}
						Element elem = doc.createElement(nodeName);
						parent.appendChild(elem);
						// Missing files are still written, flagged with exists=false.
						if (!((File) value).exists()) {
							elem.setAttribute("exists", "false");
						}
						// A failing canonical path only logs a warning; the element is kept
						// without that attribute.
						try {
							String canonicalPath = ((File)value).getCanonicalPath();
							elem.setAttribute("canonical",  canonicalPath);
						} catch (IOException e) {
							log.warn("Error getting canonical path of: " + ((File) value).getAbsolutePath());
						}
						// The base directory itself leaves the element without text, which
						// transformFrom reads back as baseDir when relativePaths is on.
						if (valStr.length() > 0) {
							elem.appendChild(doc.createCDATASection(valStr));
						}
					}
					return;
				}

				// Simple types, Class objects and enum constants are written as their string form
				// inside one element.
				if (isSimple(type) || type.equals(Class.class) || type.isEnum()) {
					String valStr = (value != null ? "" + value : null);
					// Whitespace-only text counts as absent, so no element is created.
					if (valStr != null && valStr.trim().length() == 0) {
						valStr = null;
					}
					if (valStr != null) {
						valStr = new String(valStr.getBytes(Charset.forName("utf-8")),
								Charset.forName("utf-8"));

						Element elem = doc.createElement(nodeName);
						parent.appendChild(elem);
						Node node = null;
						if (mapping.isCharData()) {
							node = doc.createCDATASection(valStr);
						} else {
							node = doc.createTextNode(valStr);
						}
						if (node != null) {
							elem.appendChild(node);
						}
					}
					return;
				}
				// Collections with no items, or only null items, produce no output at all.
				if (mapping.isCollection()) {
					Collection<Object> values = (Collection<Object>) value;
					if (values.isEmpty()) {
						return;
					} else {
						boolean allNull = true;
						for (Iterator<?> i = values.iterator(); i.hasNext();) {
							if (i.next() != null) {
								allNull = false;
								break;
							}
						}
						if (allNull) {
							return;
						}
					}
					// The parent is cast to Element because the CSV attribute form writes onto it.
					Element elem = (Element) parent;
					// CSV form joins items with commas in iteration order, e.g. [1, 2, 3] gives
					// 1,2,3; a null item among non-null ones is written as null.
					if (mapping.getField().isAnnotationPresent(
							XMLCollectionCSV.class)) {
						String vStr = null;
						for (Iterator<Object> xi = values.iterator(); xi
								.hasNext();) {
							Object v = xi.next();

							if (vStr == null) {
								vStr = "";
							} else {
								vStr += ",";
							}
							vStr += v;

						}
						// XMLNodeType with value attribute puts the joined text on the parent as
						// an attribute; otherwise it goes into a child element's CDATA section.
						boolean isAttr = false;
						if (mapping.getField().isAnnotationPresent(
								XMLNodeType.class)) {
							isAttr = "attribute".equals(mapping.getField()
									.getAnnotation(XMLNodeType.class).value());
						}
						if (isAttr) {
							elem.setAttribute(nodeName, vStr);
						} else {
							elem = doc.createElement(nodeName);
							parent.appendChild(elem);

							elem.appendChild(doc.createCDATASection(vStr));
						}
					} else if (classTransformer != null
							&& !classTransformer.inlineCollections
							&& !mapping.getField().isAnnotationPresent(
									XMLCollectionInline.class)) {
						// Wrapped form: one element named after the field, filled by a nested
						// ClassTransformer given the collection object, with the collection's lazy
						// loading off meanwhile.
						elem = doc.createElement(nodeName);
						parent.appendChild(elem);
						if (value instanceof LazyLoading) {
							((LazyLoading)value).setLazyLoading(false);
						}
						try {
							new ClassTransformer(classTransformer, value).to(elem);
						} finally {
							if (value instanceof LazyLoading) {
								((LazyLoading)value).setLazyLoading(true);
							}
						}
					} else {
						// inline: one element per item, named as the singular of the field
						String itemName = nodeName.endsWith("s") ? nodeName.substring(0, nodeName.length() - 1) : nodeName;
						// Reached when classTransformer is null, inlineCollections is set, or the
						// field has XMLCollectionInline. Null items are skipped, and an item
						// element is attached only when transformClass reports output; e.g. a
						// false Boolean item leaves no element.
						for (Object item : values) {
							Element itemElem = doc.createElement(itemName);
							if (item != null && transformClass(item, doc, itemElem)) {
								parent.appendChild(itemElem);
							}
						}
					}
					return;
				} else if (mapping.isMap()) {
					// Empty maps write nothing; otherwise one element named for the field holds an
					// item per entry via marshalMap.
					Map<?, ?> asMap = (Map<?, ?>) value;
					if (asMap.isEmpty()) {
						return;
					} else {
						Element elem = doc.createElement(nodeName);
						parent.appendChild(elem);
						marshalMap(asMap, elem);
					}
					return;
				} else if (mapping.isArray()) {
					// Arrays use a wrapper element with an item child per non-null entry; zero
					// length writes nothing.
					int len = Array.getLength(value);
					if (len > 0) {
						Element elem = doc.createElement(nodeName);
						parent.appendChild(elem);
						for (int i = 0; i < len; i++) {
							Object currO = Array.get(value, i);
							if (currO == null)
								continue; // as in collections, a null item is not written
							Element item = doc.createElement("item");
							// A type attribute is added only with showTypes and when the mapped
							// type is an interface, abstract or Object, so a reader can rebuild
							// the right class.
							if ((mapping.getTypeAsClass().isInterface() || Modifier
									.isAbstract(mapping.getTypeAsClass()
											.getModifiers()))
									|| mapping.getTypeAsClass().equals(
											Object.class)) {
								if (classTransformer.showTypes) {
									item.setAttribute("type", resolveClass(
											currO).getName());
								}
							}
							if (transformClass(currO, doc, item)) {
								elem.appendChild(item);
							}
						}
					}
					return;
				}

				// Properties reaching this point are written as item elements with a name
				// attribute and the value as text, in the key order the Enumeration gives; null
				// values leave the text empty.
				if (value instanceof Properties) {
					Element pparent = doc.createElement(nodeName);
					pparent.setAttribute("type", resolveClass(value).getName());
					parent.appendChild(pparent);
					Properties p = (Properties) value;
					for (Enumeration<Object> e = p.keys(); e
							.hasMoreElements();) {
						Object currKey = e.nextElement();
						Object val = p.get(currKey);
						Element item = doc.createElement("item");
						item.setAttribute("name", "" + currKey);
						if (val != null) {
							item.setTextContent(""+val);
						}
						pparent.appendChild(item);
					}
					return;
				}

				// Any other value is treated as a nested object; the element is attached only if
				// transformClass returns true.
				Element elem = doc.createElement(nodeName);
				if (transformClass(value, doc, elem)) {
					parent.appendChild(elem);
				}
				return;
			}
			// Attribute fields write onto the parent, which must be an Element.
			if (mapping.getXMLNode().isAttribute()) {
				try {
					// The description becomes a @param line in a comment before the parent
					// element; whitespace text siblings are skipped so an existing comment there
					// gains a new line instead of a second comment being added.
					if (comment != null) {
						String paramTxt = "@param "
								+ mapping.getXMLNodeName(null) + " " + comment;
						Node ps = parent.getPreviousSibling();
						while (ps != null && ps.getNodeType() == Node.TEXT_NODE) {
							ps = ps.getPreviousSibling();
						}
						if (ps != null && ps.getNodeType() == Node.COMMENT_NODE) {
							String prevTxt = ((Comment) ps).getNodeValue();
							ps
									.getParentNode()
									.replaceChild(
											doc.createComment(prevTxt + "\n"
													+ paramTxt),
											ps);
						} else {
							parent.getParentNode().insertBefore(
									doc.createComment(paramTxt), parent);
						}
					}
				} catch (DOMException e) {
					// the attribute description comment is optional
				}

				if (value != null) {
					// A Boolean false writes no attribute, so absence reads as false; true writes
					// the text true.
					if (value instanceof Boolean) {
						if (((Boolean) value) == true) {
							((Element) parent).setAttribute(mapping
									.getXMLNodeName(null), "" + value);
						}
						return;
					}
					if (value.getClass().equals(boolean.class)) {
						if(("" + value).equals("true")) {
							((Element) parent).setAttribute(mapping
									.getXMLNodeName(null), "" + value);
						}
						return;
					}

					((Element) parent).setAttribute(mapping
							.getXMLNodeName(null), "" + value);
				}
				return;
			}

			// Text and comment mappings whose value was null or empty arrive here and write
			// nothing.
			if (mapping.getXMLNode().isText()
					|| mapping.getXMLNode().isComment()) {
				return;
			}

			throw new TransformerError("Unknown type for destination node: "
					+ mapping.getXMLNode().node);
		} finally {

			if (value instanceof LazyLoading) {
				((LazyLoading)value).setLazyLoading(true);
			}
		}
	}

	/**
	 * Proxies report their resolved class so type attributes name the real class.
	 */
	private Class<?> resolveClass(Object obj) {
		Class<?> aClass = obj.getClass();
		if (obj instanceof Proxy) {
			aClass = ((Proxy)obj).getResolvedClass();
		}
		return aClass;
	}

	/**
	 * Writes each entry as an item with a key child and, when the value is not null, a value
	 * child. Strings, primitives, Integer, Double, Float, Long, URL and Class become text; a Date
	 * gets time, format and formatted text; anything else is written by a nested ClassTransformer.
	 * Null keys are skipped entirely. Example: {a=1} gives an item whose key holds a and whose
	 * value holds 1.
	 */
	private void marshalMap(Map<?, ?> map, Element destElem) {
		Document doc = destElem.getOwnerDocument();
		// The map's own class is recorded on the wrapper regardless of showTypes.
		destElem.setAttribute("type", resolveClass(map).getName());

		for (Iterator<?> i = map.keySet().iterator(); i.hasNext();) {
			Object currKey = i.next();
			if (currKey == null) {
				continue;
			}

			Class<?> cls = resolveClass(currKey);
			Element e = doc.createElement("item");
			destElem.appendChild(e);

			{
				Element keyE = doc.createElement("key");
				e.appendChild(keyE);
				if (classTransformer.showTypes) {
					keyE.setAttribute("type", cls.getName());
				}
				if (!cls.equals(String.class) && !cls.isPrimitive()
						&& !cls.equals(Integer.class) && !cls.equals(Double.class)
						&& !cls.equals(Float.class) && !cls.equals(Long.class)
						&& !cls.equals(URL.class) && !cls.equals(Class.class)) {

					if (cls.equals(Date.class)) {
						Date date = (Date)currKey;
						String timeStr = "" + date.getTime();
						keyE.setAttribute("time", timeStr);
						keyE.setAttribute("format", DATE_FORMAT.toPattern());
						keyE.appendChild(doc.createTextNode(DATE_FORMAT.format(date)));
					} else {
						new ClassTransformer(classTransformer, currKey).to(keyE);
					}
				} else if (cls.equals(Class.class)) {
					keyE.setTextContent(((Class<?>) currKey).getName());
				} else if (currKey != null) {
					keyE.setTextContent("" + currKey);
				}
			}
			{
				Object val = map.get(currKey);
				if (val != null) {
					// The value's class is read from val directly; an entry with a null value
					// keeps only its key child.
					cls = val.getClass();
					{
						Element valueE = doc.createElement("value");
						e.appendChild(valueE);
						if (classTransformer.showTypes) {
							valueE.setAttribute("type", cls.getName());
						}
						if (!cls.equals(String.class) && !cls.isPrimitive()
								&& !cls.equals(Integer.class) && !cls.equals(Double.class)
								&& !cls.equals(Float.class) && !cls.equals(Long.class)
								&& !cls.equals(URL.class) && !cls.equals(Class.class)) {

							if (cls.equals(Date.class)) {
								Date date = (Date)val;
								String timeStr = "" + date.getTime();
								valueE.setAttribute("time", timeStr);
								valueE.setAttribute("format", DATE_FORMAT.toPattern());
								valueE.appendChild(doc.createTextNode(DATE_FORMAT.format(date)));
							} else {
								new ClassTransformer(classTransformer, val).to(valueE);
							}
						} else if (cls.equals(Class.class)) {
							valueE.setTextContent(((Class<?>) val).getName());
						} else if (currKey != null) {
							valueE.setTextContent("" + val);
						}
					}
				}
			}
		}
	}

	/**
	 * Process-wide cache of the XMLNodeNameMethod lookup per class; null results are stored too,
	 * so classes without the annotation are not searched again.
	 */
	private static final Map<Class<?>, String> xmlNodeNameByClass = new HashMap<Class<?>, String>();

	/**
	 * Returns the XMLNodeNameMethod value found on the class or its supertypes, or null, computing
	 * it once per class.
	 */
	public String getXMLNodeNameMethod(Class<?> forClass) {
		if(xmlNodeNameByClass.containsKey(forClass)) {
			return xmlNodeNameByClass.get(forClass);
		}
		String val = _getAnyAnnotationValue(forClass);
		xmlNodeNameByClass.put(forClass, val);
		return val;
	}
	
	private String _getAnyAnnotationValue(Class<?> forClass) {
		for (Class<?> currClass = forClass; currClass != null; currClass = currClass.getSuperclass()) {
				if (currClass.isAnnotationPresent(XMLNodeNameMethod.class)) {
					return currClass.getAnnotation(XMLNodeNameMethod.class).value();
				}
				for(Class<?> ifClass : currClass.getInterfaces()) {
					String val = _getAnyAnnotationValue(ifClass);
					if (val != null) {
						return val;
					}
			}
		}
		return null;
	}

	/**
	 * Writes one value into elem and reports whether elem should be kept. Checks run in order:
	 * CDATA mappings take any value as text, then exact Date, Class, Boolean, simple types and
	 * arrays, DOM nodes, and finally nested objects. A true Boolean leaves elem empty and returns
	 * true, so the element's presence carries the value; false returns false so the caller drops
	 * it. A nested class that cannot be mapped logs a warning and returns false.
	 */
	private boolean transformClass(Object currVal, Document doc, Element elem) throws TransformerError {
			if (mapping.isCharData()) {
				elem.appendChild(doc.createCDATASection(""
						+ currVal));
			} else if (Date.class.equals(currVal.getClass())) {
				Date date = (Date) currVal;
				String timeStr = "" + date.getTime();
				elem.setAttribute("time", timeStr);
				elem.setAttribute("format", DATE_FORMAT.toPattern());
				elem.appendChild(doc.createTextNode(DATE_FORMAT.format(date)));
			} else if (Class.class.equals(currVal.getClass())) {
				elem.setTextContent(((Class<?>) currVal).getName());
			} else if (Boolean.class.equals(currVal.getClass())) {
				boolean val = ((Boolean) currVal);
				// false booleans are not written
				if (val == false) {
					return false;
				}
			} else if (isSimple(currVal.getClass())
					|| currVal.getClass().isArray()) {
				// Simple values and arrays become the trimmed toString text.
				elem.setTextContent("" + currVal.toString().trim());
			} else if (currVal instanceof Node) {
				// DOM nodes are deep-copied into this document with importNode, since a node owned
				// by another document cannot be appended directly.
				Node n = elem.getOwnerDocument().importNode(((Node) currVal),
						true);
				elem.appendChild(n);
			} else {
				if (classTransformer.showTypes) {
					elem.setAttribute("type", resolveClass(currVal)
							.getName());
				}
				// The nested transformer inherits the settings; setInstance must succeed before to
				// writes the object.
				ClassTransformer cTransformer = new ClassTransformer(classTransformer);
				try {
					cTransformer.setInstance(currVal);
				} catch (InvalidClassException e) {
					log.warn("Error generating mapping for\n"
							+ "  class: " + currVal.getClass().getName() + "\n"
							+ "  in field: " + mapping.getFullName() + "\n"
							+ "  error: " + e.getMessage() + "\n"
							+ "  to resolve:  Fix error or declare field transient.\n"
							+ "Ignoring for now.\n", e);
					return false;
				} catch (TransformerError e) {
					throw new TransformerError("Error during processing of field: "
							+ mapping.getFullName(), e);
				}
				cTransformer.to(doc, elem);
			}
		
		return true;
	}

	/**
	 * True only for primitives, String, Integer, Long, Float, Double, URL and Date; Boolean and
	 * other wrappers are not counted, so they take other branches.
	 */
	public static boolean isSimple(Class<?> type) {
		if (!(type.isPrimitive() || type.equals(String.class)
				|| type.equals(Integer.class) || type.equals(Long.class)
				|| type.equals(Float.class)
				|| type.equals(Double.class) || type.equals(URL.class)
				|| type.equals(Date.class))) {
			return false;
		}
		return true;
	}

	/**
	 * Reads curr into the mapped field of the instance set earlier, choosing a parser by field
	 * type in a fixed order: Date, File, Boolean, Class, then simple, attribute or text values,
	 * then element content such as maps, collections, arrays, DOM elements, enums and nested
	 * objects. Both mapping and instance must be set before the call.
	 */
	public void transformFrom(Node curr) throws TransformerError {
		if (mapping == null) {
			throw new TransformerError("Set mapping before marshalling.");
		}
		if (instance == null) {
			throw new TransformerError("Set instance before marshalling.");
		}
		// Date text is tried in turn as a date string, as milliseconds, and from a time attribute;
		// if all fail, the current time is used and a warning logged.
		if (Date.class.equals(mapping.getTypeAsClass())) {

			Date val = null;
			try {

				val = new Date(curr.getTextContent());
			} catch (IllegalArgumentException e) {
				try {
					val = new Date(Long.parseLong(curr.getTextContent()));
				} catch (NumberFormatException e2) {
					if (curr instanceof Element) {
						String timeStr = ((Element) curr)
								.getAttribute("time");
						if (timeStr != null && timeStr.length() > 0) {
							val = new Date(Long.parseLong(timeStr));
						}
					}
					if (val == null) {
						log
								.warn("Bad date: " + curr.getTextContent()
										+ ", using now");
						val = new Date();
					}
				}
			}
			if (val != null) {
				try {
					mapping.set(instance, val);
				} catch (Exception e) {
					throw new TransformerError(
							"Error setting "
									+ mapping.getFullName()
									+ " from: "
									+ curr.getTextContent()
									+ " as "
									+ mapping.getTypeAsClass()
											.getName(), e);
				}
			}
		} else if (File.class.equals(mapping.getTypeAsClass())) {
			// An empty or . path means the base directory when relativePaths is on. Otherwise the
			// text is taken as given, and if that file does not exist it is tried relative to
			// baseDir; a path that still does not exist is set anyway with a warning. Example:
			// a/b.txt with base /data resolves to /data/a/b.txt when only that exists.
			String val = curr.getTextContent();
			File currFile = null;
			if ((val == null || val.equals(".") || val.length() == 0)
					&& classTransformer.relativePaths) {
				currFile = classTransformer.baseDir;
			} else {
				currFile = new File(val);
				if (!currFile.exists() && classTransformer.baseDir != null) {
					File tFile = new File(classTransformer.baseDir, val);
					if (tFile.exists()) {
						currFile = tFile;
					}
				}
			}
			if (currFile != null) {
				if (!currFile.exists()) {
					log.warn("File in xml: " + val + " no longer exists.");
				}
				try {
					mapping.set(instance, currFile);
				} catch (Exception e) {
					throw new TransformerError(
							"Error setting "
									+ mapping.getFullName()
									+ " from: "
									+ curr.getTextContent()
									+ " as "
									+ mapping.getTypeAsClass()
											.getName(), e);
				}
			}
		} else if (Boolean.class.equals(mapping.getTypeAsClass())) {
			// The field starts false; any text sets true unless it reads FALSE, OFF or NO in any
			// case. Example: no gives false, while an empty element, as transformClass writes for
			// true, gives true.
			try {
				String val = curr.getTextContent();
				mapping.set(instance, false);
				if (val != null) {
					mapping.set(instance, true);
					val = val.toUpperCase();
					if (val.equals("FALSE")) {
						mapping.set(instance, false);
					} else if (val.equals("OFF")) {
						mapping.set(instance, false);
					} else if (val.equals("NO")) {
						mapping.set(instance, false);
					}
				}
			} catch (Exception e) {
				throw new TransformerError(
						"Error setting "
								+ mapping.getFullName()
								+ " from: "
								+ curr.getTextContent()
								+ " as "
								+ mapping.getTypeAsClass().getName(), e);
			}
		} else if (Class.class.equals(mapping.getTypeAsClass())) {
			try {
				// Unknown class names only log a warning and leave the field as it was.
				Class<?> v = Class.forName(curr.getTextContent());
				mapping.set(instance, v);
			} catch (ClassNotFoundException e) {
				log.warn("No class: " + curr.getTextContent());
			} catch (Exception e) {
				throw new TransformerError(
						"Error setting "
								+ mapping.getFullName()
								+ " from: "
								+ curr.getTextContent()
								+ " as "
								+ mapping.getTypeAsClass().getName(), e);
			}
		} else if (!mapping.isCollection()
				&& (mapping.getXMLNode().isAttribute()
						|| mapping.getXMLNode().isText() || isSimple(mapping.getTypeAsClass()))) {
			// Non-collection attributes, text nodes and simple types are converted from their text
			// by the mapping itself.
			try {
				mapping.setFromString(instance, curr.getTextContent());
			} catch (Exception e) {
				throw new TransformerError(
						"Error setting "
								+ mapping.getFullName()
								+ " from: "
								+ curr.getTextContent()
								+ " as "
								+ mapping.getTypeAsClass().getName(), e);
			}
		} else if (mapping.getXMLNode().isElement()) {
			if (log.isDebugEnabled())
				log.debug("parsing: " + curr.getNodeName());
			// Element content is dispatched by field shape; a field of type Element receives the
			// DOM node itself.
			if (mapping.isMap()) {
				transformMap(curr);
			} else if (mapping.isCollection()) {
				transformCollection(curr);
			} else if (mapping.isArray()) {
				transformArray(curr);
			} else if (mapping.getTypeAsClass() == Element.class) {
				try {
					mapping.set(instance, curr);
				} catch (Exception e) {
					throw new TransformerError(
							"Error setting field: " + mapping.getFullName(),
							e);
				}
			} else if (mapping.getTypeAsClass().isEnum()) {
				transformEnum(curr);
			} else {
				try {
					// A type attribute can name a subclass of the field type; a name that cannot
					// be loaded or is not assignable logs a warning and the field type is used.
					Class<?> valueClass = mapping.getTypeAsClass();
					Element elem = (Element) curr;
					if (elem.hasAttribute("type")) {
						String className = elem.getAttribute("type");
						try {
							valueClass = namedType(className, valueClass);
						} catch (ClassNotFoundException e) {
							log
									.warn("Class given in xml "
											+ mapping.getFullName()
											+ " is invalid: "
											+ className
											+ ".  The class is not on classpath as it was during marshalling, most likely.  Adjust classpath to contain class.  Trying to unmarshall as the field class: "
											+ valueClass.getName()
											+ " but this might not be enough.");
						}
					}
					mapping.set(instance, new ClassTransformer(classTransformer, valueClass).from(elem));
				} catch (Exception e) {
					throw new TransformerError(
							"Error setting field: " + mapping.getFullName(), e);
				}
			}
		}
		mapping = null;
		instance = null;
	}

	/**
	 * Matches the node text against each constant's string form exactly, case-sensitive; no match
	 * leaves the field unchanged, and a failed set only logs a warning.
	 */
	private void transformEnum(Node curr) throws IllegalArgumentException {
		Object[] c = mapping.getTypeAsClass().getEnumConstants();
		String str = curr.getTextContent();
		for (int i = 0; i < c.length; i++) {
			if (str.equals("" + c[i])) {
				try {
					mapping.set(instance, c[i]);
				} catch (IllegalAccessException e) {
					log.warn("Error setting field: " + mapping.getFullName()
							+ " with value: " + (c[i]));
				}
				break;
			}
		}
	}

	/**
	 * Collects item children, honouring getIgnoreCase for the item name, converts each by its type
	 * attribute or the component type, and sets a new array only if at least one item was read;
	 * otherwise the field keeps its value. Items naming a class that cannot be loaded are skipped
	 * with a warning.
	 */
	private void transformArray(Node curr) throws TransformerError {
		NodeList items = ((Element) curr).getChildNodes();
		Class<?> type = mapping.getTypeAsClass().getComponentType();
		// Whether items are read as text is decided once from the declared component type.
		boolean isSimple = isSimple(type);
		Object ary;
		List<Object> coll = new ArrayList<Object>();

		for (int i = 0; i < items.getLength(); i++) {
			Node node = items.item(i);
			String nn = node.getNodeName();
			if (node instanceof Element
					&& (nn.equals("item") || (classTransformer
							.getIgnoreCase() && nn.toUpperCase().equals("ITEM")))) {
				Element currItem = (Element) node;
				String typeStr = currItem.getAttribute("type");
				try {
					if (typeStr != null && typeStr.length() > 0) {
						type = namedType(typeStr, mapping.getTypeAsClass().getComponentType());
					}
					Object val;
					if (isSimple) {
						val = FieldMappingImpl.getTypeValueFromString(type, currItem
								.getTextContent());
					} else {
						val =

								new ClassTransformer(classTransformer, type).from(currItem);
					}
					coll.add(val);
					if (log.isDebugEnabled()) {
						log.debug("Added to instance: " + instance + " field: "
								+ mapping.getFullName() + "[" + (coll.size() - 1)
								+ "]: " + val);
					}
				} catch (DOMException e) {
					throw e;
				} catch (ClassNotFoundException e) {
					log.warn("Error constructing item of type: "
							+ currItem.getAttribute("type")
							+ " as the class could not be found.  Not unmarshalling item.");
				}
			}
		}
		if (!coll.isEmpty()) {
			// The array uses the declared component type, so every collected value must be
			// assignable to it.
			ary = Array.newInstance(mapping.getTypeAsClass().getComponentType(), coll.size());
			{
				int i = 0;
				for (Iterator<?> it = coll.iterator(); it.hasNext(); i++) {
					Object currO = it.next();
					Array.set(ary, i, currO);
				}
			}
			try {
				mapping.set(instance, ary);
			} catch (Exception e) {
				throw new TransformerError("Error setting field value: "
						+ mapping.getFullName(), e);
			}
		}
	}

	/**
	 * Fills the field's existing collection, or a new one of the class named by the type
	 * attribute, or an ArrayList, then sets it back on the field. Three layouts are read: inline,
	 * where curr itself is one item so the method runs once per element; wrapped, with item
	 * children; and CSV, one comma-separated text.
	 */
	@SuppressWarnings("unchecked")
	private void transformCollection(Node curr) throws TransformerError {
		Collection<Object> coll;
		try {
			coll = (Collection<Object>) mapping.get(instance);
			if (coll == null) {
				String typeName = ((Element) curr).getAttribute("type");
				if (typeName != null && typeName.length() > 0) {
					Class<?> collClass;
					// A name that fails namedType ends the read with TransformerError; a class
					// that loads but cannot be instantiated falls back to ArrayList.
					collClass = namedType(typeName, mapping.getField().getType());
					try {
						coll = (Collection<Object>) ReflectionCache
								.getCache(collClass).newInstance();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (coll == null) {
					coll = new ArrayList<Object>();
				}
			}
		} catch (Exception e) {
			throw new TransformerError(
					"Error getting collection from field: "
							+ mapping.getFullName(), e);
		}
		// Matches marshalTo, which writes inline under the same setting or annotation.
		boolean isInline = classTransformer.inlineCollections || mapping.getField().isAnnotationPresent(
				XMLCollectionInline.class);
		boolean isCSV = mapping.getField().isAnnotationPresent(
				XMLCollectionCSV.class);

		Class<?> type = mapping.getTypeAsClass();
		boolean isSimple = isSimple(type);
		if (isInline) {
			if (!(curr instanceof Element)) {
				throw new RuntimeException(
						"Expected node to be an element: " + curr.getNodeName());
			}

			Object val = parseObjectFrom((Element) curr, type, isSimple);
			if (val != null) {
				try {
					// Values go through the mapping's add method when one exists; without one they
					// are added to coll directly, and any other failure logs and adds directly
					// too.
					Method addMethod = mapping.getAddMethod();
					addMethod.invoke(instance, val);
				} catch (NoSuchMethodException e) {
					coll.add(val);
				} catch (Exception e) {
					log.warn("Error adding with addMethod for "
							+ mapping.getFullName() + ", adding directly.", e);
					coll.add(val);
				}
			}
			if (log.isDebugEnabled()) {
				log.debug("Added to instance: " + instance + " field: "
						+ mapping.getFullName() + "[" + (coll.size() - 1) + "]: "
						+ val);
			}
		} else if (!isCSV) {
			NodeList items = ((Element) curr).getChildNodes();
			for (int i = 0; i < items.getLength(); i++) {
				Node node = items.item(i);
				if (node instanceof Element) {
					Element currItem = (Element) node;
					// Only children named item count; others are logged and skipped.
					if (!currItem.getNodeName().equals("item")) {
						log.warn("Skipping non-item in collection: "
								+ currItem.getNodeName());
						continue;
					}
					Class<?> elemType = type;
					if (currItem.hasAttribute("type")) {
						String cn = currItem.getAttribute("type");
						if (cn != null) {
							try {
								elemType = namedType(cn, type);
							} catch (ClassNotFoundException e) {
								log.warn("Error finding class specified in "
										+ node.getNodeName() + "/@type: " + cn
										+ ".  Using default.");
							}
						}
					}
					Object val = parseObjectFrom(currItem, elemType, isSimple);
					if (val != null) {
						try {
							Method addMethod = mapping.getAddMethod();
							addMethod.invoke(instance, val);
						} catch (NoSuchMethodException e) {
							coll.add(val);
						} catch (IllegalArgumentException e) {
							log.warn("Error adding with addMethod for "
									+ mapping.getFullName() + ", adding directly.",
									e);
							coll.add(val);
						} catch (IllegalAccessException e) {
							log.warn("Error adding with addMethod for "
									+ mapping.getFullName() + ", adding directly.",
									e);
							coll.add(val);
						} catch (InvocationTargetException e) {
							log.warn("Invocation Error adding with addMethod for "
									+ mapping.getFullName() + ", not adding.",
									e);
						}
						if (log.isDebugEnabled()) {
							log.debug("Added to instance: " + instance
									+ " field: " + mapping.getFullName() + "["
									+ (coll.size() - 1) + "]: " + val);
						}
					}
				}
			}
		} else {
			// Only the first child's value is split; e.g. 1,2,3 with a mapped type of Integer
			// gives 1, 2 and 3, and a null conversion result is skipped.
			Node fc = curr.getFirstChild();
			if (fc != null) {
				String csvVal = fc.getNodeValue();
				if (csvVal != null) {
					for (String currVal : csvVal.split(",")) {
						Object val = FieldMappingImpl.getTypeValueFromString(type,
								currVal);
						if (val != null) {
							try {
								Method addMethod = mapping.getAddMethod();
								addMethod.invoke(instance, val);
							} catch (NoSuchMethodException e) {
								coll.add(val);
							} catch (Exception e) {
								log.warn("Error adding with addMethod for "
										+ mapping.getFullName()
										+ ", adding directly.", e);
								coll.add(val);
							}
							if (log.isDebugEnabled()) {
								log.debug("Added to instance: " + instance
										+ " field: " + mapping.getFullName()
										+ "[" + (coll.size() - 1) + "]: "
										+ val);
							}
						}
					}
				}
			}

		}
		try {
			// The collection is set back even when it is already the field's own instance.
			mapping.set(instance, coll);
		} catch (Exception e) {
			throw new TransformerError(
					"Error setting collection for field: "
							+ mapping.getFullName(), e);
		}
	}

	/**
	 * Reads item children, each holding key and value elements, into the field's map or a new
	 * HashMap, then sets it back. Entries whose key ends up null are skipped; a missing value
	 * element gives a null value.
	 */
	@SuppressWarnings("unchecked")
	private void transformMap(Node curr) throws TransformerError {
		Map<Object, Object> map;
		try {
			map = (Map<Object, Object>) mapping.get(instance);
			if (map == null) {
				map = new HashMap<Object, Object>();
			}
		} catch (Exception e) {
			throw new TransformerError(
					"Error getting map from field: "
							+ mapping.getFullName(), e);
		}
		boolean isInline = mapping.getField().isAnnotationPresent(
				XMLCollectionInline.class);
		boolean isCSV = mapping.getField().isAnnotationPresent(
				XMLCollectionCSV.class);

		if (isInline) {
			log.warn("XMLInlineCollection ignored for maps for field: "
					+ mapping.getFullName());
		}
		if (isCSV) {
			log.warn("XMLInlineCollection ignored for maps for field: "
					+ mapping.getFullName());
		}

		NodeList items = ((Element) curr).getChildNodes();
		// key and value types of the field, for entries written without type attributes
		Type fieldType = mapping.getField().getGenericType();
		// Without generic parameters both slots are null and fall back to Object, which reads
		// untyped text as String.
		Type[] kv = fieldType instanceof ParameterizedType ? ((ParameterizedType) fieldType).getActualTypeArguments() : new Type[2];
		for (int i = 0; i < items.getLength(); i++) {
			Node node = items.item(i);
			if (node instanceof Element) {
				NodeList nvs = ((Element) node).getChildNodes();
				Object key = null;
				Object value = null;

				for (int j = 0; j < nvs.getLength(); j++) {
					Node nv = nvs.item(j);
					String nvn = nv.getNodeName();
					if (nv instanceof Element) {
						if (nvn.equals("key") || nvn.equals("value")) {
							Element currNVN = (Element) nv;
							String cn = currNVN.getAttribute("type");
							Type kvType = kv[nvn.equals("key") ? 0 : 1];
							// Example: for Map<String, Integer> an untyped value element with text
							// 5 becomes Integer 5; a wildcard or nested generic argument is not a
							// Class and is treated like Object.
							Class<?> kvClass = kvType instanceof Class ? (Class<?>) kvType : Object.class;
							try {
								Class<?> nvnType = cn.length() > 0 ? namedType(cn, kvClass)
										: kvClass == Object.class ? String.class : kvClass;
								boolean isSimple = isSimple(nvnType);
								if (nvn.equals("key")) {
									key = parseObjectFrom(currNVN, nvnType, isSimple);
								}
								if (nvn.equals("value")) {
									value = parseObjectFrom(currNVN, nvnType, isSimple);
								}
							} catch (ClassNotFoundException cnfe) {
								log.warn("Could not find class for map entry: "
										+ cn);
							}
						}
					}
				}
				if (key != null) {
					map.put(key, value);
				}

				if (log.isDebugEnabled()) {
					log.debug("Added to instance: " + instance + " field: "
							+ mapping.getFullName() + "[" + (map.size() - 1) + "]: "
							+ key + "->" + value);
				}
			}
		}
		try {
			mapping.set(instance, map);
		} catch (Exception e) {
			throw new TransformerError(
					"Error setting collection for field: "
							+ mapping.getFullName(), e);
		}
	}

	/** The class a document names, not initialised, and refused unless it is of the expected type. */
	private Class<?> namedType(String name, Class<?> expected) throws ClassNotFoundException {
		// Loading with initialize false does not run static initialisers of a class named in the
		// document.
		Class<?> named = Class.forName(name, false, getClass().getClassLoader());
		// Primitive expected types skip the check; otherwise, with expected List,
		// java.util.ArrayList passes and java.util.HashMap is rejected.
		if (!expected.isPrimitive() && !expected.isAssignableFrom(named)) {
			throw new ClassNotFoundException(name + " is not a " + expected.getName());
		}
		return named;
	}

	/**
	 * Reads one element as a value of type, or of the subclass its type attribute names. Dates
	 * carrying a format attribute are read from time first, then by parsing the text with that
	 * pattern; anything still unread is converted from text when isSimple is true or built by a
	 * nested ClassTransformer. A class that cannot be found logs a warning and yields null, which
	 * callers skip.
	 */
	private Object parseObjectFrom(Element currItem, Class<?> type,
			boolean isSimple) throws TransformerError {
		Object val = null;
		String typeStr = currItem.getAttribute("type");

		try {
			if (typeStr != null && typeStr.length() > 0) {
				type = namedType(typeStr, type);
			}
			if (Date.class.equals(type)
					&& currItem.hasAttribute("format")) {
				String timeStr = currItem.getAttribute("time");
				// DOM returns an empty string for a missing attribute, so a Date with format but
				// no time fails parseLong here, is logged, and falls through to parsing the text.
				if (timeStr != null) {
					try {
						val = new Date(Long.parseLong(timeStr));
					} catch (NumberFormatException e) {
						log.warn("Expected long time in "
								+ currItem.getNodeName() + "@format. Had: "
								+ timeStr);
					}
				}
				if (val == null) {
					String fmt = currItem.getAttribute("format");
					String str = currItem.getTextContent();
					try {
						val = new SimpleDateFormat(fmt).parse(str);
					} catch (ParseException e) {
						if (log.isDebugEnabled()) {
							log
									.debug("Could not parse date text with format attribute: "
											+ fmt + " text: " + str);
						}
					}
				}
			}
			if (val == null) {
				if (isSimple) {
					val = FieldMappingImpl.getTypeValueFromString(type,
							currItem.getTextContent());
				} else {
					val =

							new ClassTransformer(classTransformer, type).from(currItem);
				}
			}
		} catch (DOMException e) {
			throw e;
		} catch (ClassNotFoundException e) {
			log.warn("Error constructing item of type: "
					+ currItem.getAttribute("type")
					+ " as the class could not be found.  Not unmarshalling item.");
		}
		return val;
	}

	/**
	 * Sets the object that transformFrom writes into; marshalTo takes its object as a parameter
	 * instead.
	 */
	public void setInstance(Object instance) {
		this.instance = instance;
	}
}
