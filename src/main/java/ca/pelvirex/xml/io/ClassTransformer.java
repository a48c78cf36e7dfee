/*
 * Converts objects to and from XML DOM trees using class mappings looked up from XMLMappings, and
 * hands per-field work to FieldTransformer. Marshalling starts at setInstance, which picks a
 * mapping from the instance itself, from the first element of a collection or from the first value
 * of a map. to(Document) and to(Document, Element) then dispatch to marshalCollection, marshalMap
 * or marshalObj, and the string, stream and file overloads serialise the finished document with a
 * JAXP Transformer. Unmarshalling enters through the from overloads, which parse the input, take
 * the target class from a type attribute when no mapping is set, and fill an instance field by
 * field. to(Document, Element) clears instance in a finally block, and from(Element) clears
 * instance and mapping on success, so each call needs fresh setup; a shared stack of keys cuts off
 * recursive and overly deep dumps.
 */
package ca.pelvirex.xml.io;

import ca.pelvirex.java.annotations.xml.XMLNodeName;
import ca.pelvirex.java.annotations.xml.XMLNodeNameMethod;
import ca.pelvirex.java.mapping.FieldMapping;
import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.proxy.LazyLoading;
import ca.pelvirex.java.proxy.Proxy;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.java.throwable.ValidationException;
import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.java.valid.Validate;
import ca.pelvirex.security.user.User;
import ca.pelvirex.xml.XMLUtil;
import ca.pelvirex.xml.mapping.XMLClassMapping;
import ca.pelvirex.xml.mapping.XMLFieldMapping;
import ca.pelvirex.xml.mapping.XMLMappings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Holds two kinds of state: configuration flags set through fluent setters, and per-call state
 * (instance, mapping, isCollection, isMap) that a marshal or unmarshal call consumes.
 */
public class ClassTransformer {
	private static final Logger log = Logger.getLogger(ClassTransformer.class);
	/**
	 * Looked up by name once when the class loads; it stays null when that class is not on the
	 * classpath, and addJSQLArrayListParams then does nothing.
	 */
	private static Class<?> jsqlArrayListClass = null;
	/**
	 * Created on the first call of from(InputStream, Listener) and then shared by every instance
	 * of this class.
	 */
	private static SAXParserFactory saxFactory;
	static {
		try {
			// A missing class is ignored here, which leaves jsqlArrayListClass null.
			jsqlArrayListClass = Class.forName("org.pelvirex.repository.util.ArraySubList");
		} catch (ClassNotFoundException e) {
		}
	}
	/**
	 * For collections and maps this describes the element or value type, not the container itself.
	 */
	private XMLClassMapping mapping;
	private Object instance;
	private boolean isCollection;
	private boolean strictMatching;
	/**
	 * Entries have the form hashCode:fieldFullName:className, one for each field currently being
	 * marshalled. The collection is shared by reference with transformers built through the copy
	 * constructor and with FieldTransformer, so recursion detection spans the whole object graph.
	 */
	Collection<String> stack = new ArrayList<String>();
	/**
	 * When true, elements get a type attribute naming the resolved class. from(Element) and
	 * unmarshalByType read that attribute back to choose a class.
	 */
	boolean showTypes = true;
	/**
	 * When false, a collection subclass outside java.util and sun. also has its own mapped fields
	 * written before its items.
	 */
	boolean inlineCollections = false;
	private boolean warnUnknown = false;
	private boolean ignoreCase = false;
	/**
	 * In secure mode, from(Element) skips child elements whose field type implements User.
	 */
	private boolean secure = false;
	/**
	 * When set, any field mapping named key is skipped during marshalling.
	 */
	private boolean suppressKeys = false;
	private String comment;
	private String elementName;
	private boolean suppressXMLDeclaration = false;
	private boolean isMap = false;
	/**
	 * Relative File values resolve against this directory during unmarshalling. The file-based to
	 * and from overloads reset it to the file's parent directory.
	 */
	File baseDir;
	boolean relativePaths = true;
	/**
	 * The formatted text is written next to a millisecond time attribute, and unmarshalByType can
	 * fall back on that attribute.
	 */
	private final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
	
	/**
	 * If canonical resolution throws, this falls back to the plain, uncanonicalised current
	 * directory.
	 */
	public ClassTransformer() {
		try {
			baseDir = new File(".").getCanonicalFile();
		} catch (IOException e) {
			baseDir = new File(".");
		}
	}
	/**
	 * Copies settings from a parent transformer for nested work. mapping, instance, isCollection,
	 * isMap, comment, elementName and suppressXMLDeclaration are not copied.
	 */
	ClassTransformer(ClassTransformer basedOn) {
		this();
		if(basedOn != null){
			ignoreCase = basedOn.ignoreCase;
			secure = basedOn.secure;
			warnUnknown = basedOn.warnUnknown;
			strictMatching = basedOn.strictMatching;
			inlineCollections = basedOn.inlineCollections;
			showTypes = basedOn.showTypes;
			// The stack is shared, not copied, so a key added by the child is visible to the
			// parent and the depth limit counts across both.
			stack = basedOn.stack;
			suppressKeys = basedOn.suppressKeys;
			baseDir = basedOn.baseDir;
			relativePaths = basedOn.relativePaths;
		}
	}

	/**
	 * Prepares the transformer to unmarshal into oneShotInputType; from(Element) clears this
	 * mapping after one successful call.
	 */
	public ClassTransformer(Class<?> oneShotInputType) throws TransformerError {
		this(); // get default cfg
		try {
			mapping = getClassMapping(oneShotInputType);
		} catch (InvalidClassException e) {
			throw new TransformerError("One shot input type: " + oneShotInputType.getName(), e);
		}
	}
	/**
	 * Prepares the transformer to marshal oneShotInstance. A null argument leaves no instance set,
	 * so to(Document) then writes nothing.
	 */
	public ClassTransformer(Object oneShotInstance) throws TransformerError {
		this();
		try {
			setInstance(oneShotInstance);
		} catch (InvalidClassException e) {
			throw new TransformerError("Invalid class: " + oneShotInstance.getClass().getName(), e);
		}
	}
	/**
	 * unmarshalByType uses this to decode a nested element with the parent's settings and its
	 * shared stack.
	 */
	ClassTransformer(ClassTransformer classTransformer, Class<?> oneShotInputType){
		this(classTransformer);
		try {
			mapping = getClassMapping(oneShotInputType);
		} catch (InvalidClassException e) {
			throw new TransformerError("One shot input type: " + oneShotInputType.getName(), e);
		}
	}
	/**
	 * Same as the constructor above, but it sets an instance for marshalling instead of a type.
	 */
	ClassTransformer(ClassTransformer classTransformer, Object oneShotInstance) {
		this(classTransformer);
		try {
			setInstance(oneShotInstance);
		} catch (InvalidClassException e) {
			throw new TransformerError("Invalid class: " + oneShotInstance.getClass().getName(), e);
		}
	}
	public void setSecure(){
		secure = true;
	}
	public void setIgnoreCase(){
		ignoreCase = true;
	}
	public boolean getIgnoreCase(){
		return ignoreCase;
	}
	public void setRelativePaths(boolean useRelativePathsWhenGoingToFile) {
		this.relativePaths = useRelativePathsWhenGoingToFile;
	}
	public void setBaseDir(File baseDir) {
		this.baseDir = baseDir;
	}
	/**
	 * A non-empty collection takes its mapping from its first element, and a non-empty map from
	 * the value under its first key. Any other instance takes the mapping of its own class. Simple
	 * types, DOM nodes, empty containers and null first entries leave mapping untouched, so a
	 * mapping set earlier survives. Example: a List holding two Person objects maps from the first
	 * Person, while a List of String keeps whatever mapping was already there.
	 */
	public void setInstance(Object inst) throws TransformerError, InvalidClassException {
		// A null argument is ignored, and any earlier instance stays in place.
		if(inst == null){
			return;
		}
		instance = inst;
		isCollection = (instance instanceof Collection);
		isCollection |= (instance instanceof Set);
		isMap = (instance instanceof Map);
		// get class mapping
		if(isCollection){
			Collection<?> col = (Collection<?>) instance;
			if(!col.isEmpty()){		
				Object obj = col.iterator().next();
				if(obj != null){
					Class<? extends Object> cls = obj.getClass();
					if(!isSimpleType(cls)){
						mapping = getClassMapping(obj);
					}
				}
			}	
		} else if(isMap){
			Map<?, ?> map = (Map<?, ?>) instance;
			if(!map.isEmpty()){
				Object aKey = map.keySet().iterator().next();
				if(aKey != null){
					Object obj = map.get(aKey);
					if(obj != null){
						Class<? extends Object> cls = obj.getClass();
						if(!isSimpleType(cls)){
							mapping = getClassMapping(obj);
						}
					}
				}
			}
		}else if(!(instance instanceof Document) && !(instance instanceof Element) && !isSimpleType(instance.getClass())){
			mapping = getClassMapping(instance);
			if(mapping == null){
				throw new TransformerError("No mapping for: " + instance.getClass().getName());
			}
		}
	}
	/**
	 * Treats String, Integer, Float, Double, Long, Class and every primitive class as simple.
	 * These are written as text rather than through a mapping.
	 */
	private boolean isSimpleType(Class<?> cls) {
		if(cls.equals(String.class) 
				|| cls.equals(Integer.class) 
				|| cls.equals(Float.class) 
				|| cls.isPrimitive()
				|| cls.equals(Double.class) 
				|| cls.equals(Long.class)
				|| cls.equals(Class.class) 
				|| cls.equals(long.class) 
		){
			return true;
		}
		return false;
	}
	/**
	 * Accepts either an instance or a Class object. A Proxy is resolved to its underlying class
	 * first, so a proxy shares the real type's mapping. When XMLMappings has no mapping, this
	 * throws TransformerError instead of returning null.
	 */
	public static XMLClassMapping getClassMapping(Object obj) throws TransformerError, InvalidClassException {
		Class<?> objClass = obj.getClass();
		if(obj instanceof Class<?>){
			objClass = (Class<?>) obj;
		}
		if(obj instanceof Proxy){
			objClass = ((Proxy<?>)obj).getResolvedClass();
		}
		XMLClassMapping mapping = (XMLClassMapping) XMLMappings.getInstance().getClassMapping(objClass);
		if(mapping == null){
			throw new TransformerError("Could not get class mapping for type: " + objClass.getName());
		}
		return mapping;
	}
	/**
	 * Writes into an existing element and creates nodes in that element's owner document.
	 */
	public void to(Element parentElem) throws TransformerError {
		to(parentElem.getOwnerDocument(), parentElem);		
	}

	/**
	 * Marshals to xml.
	 * <ul>
	 * <li>If this is a collection, and inline collection is off, tries to get a mapping of the collection for the subclass. If failes, treats like just a normal collection, not a collection of some mapped object.</li>
	 * <li>stack is used to protect against recursive dumps.</li>
	 * </ul>
	 * @param doc
	 * @param destElem
	 * @throws TransformerError
	 */
	public void to(Document doc, Element destElem) throws TransformerError {
		// Collections, maps and abstract types may overwrite this first type attribute further
		// down.
		if(showTypes){
			destElem.setAttribute("type", resolveClass(instance).getName());
		}
		// A Document instance is reduced to its root element, so both DOM cases use the copy
		// below.
		if(instance instanceof Document){
			instance = ((Document) instance).getDocumentElement();
		}
		// DOM input is not mapped. Its attributes and children are copied into destElem, and
		// marshalling stops there. Importing first makes the nodes belong to doc, so their clones
		// can be appended to destElem.
		if(instance instanceof Element){
			// after creating a standalone doc becomes null;
			Element elem = (Element) doc.importNode((Element) instance, true);
			NamedNodeMap attrs = elem.getAttributes();
			for(int i=0; i<attrs.getLength(); i++){
				Node n = attrs.item(i);
				destElem.setAttribute(n.getNodeName(), n.getNodeValue());
			}
			NodeList children = elem.getChildNodes();
			for(int i=0; i<children.getLength(); i++){
				Node curr = children.item(i);
				destElem.appendChild(curr.cloneNode(true));
			}
			return;
		}
		
		// Lazy loading is turned off for the duration of marshalling, and the finally block turns
		// it back on.
		if(instance instanceof LazyLoading){
			((LazyLoading) instance).setLazyLoading(false);
		}
		try {
			if(isCollection){
				Collection<?> col = (Collection<?>) instance;
				// Example: a class extending ArrayList with one mapped field gets that field
				// written here, and its items are added later by marshalCollection. A plain
				// java.util.ArrayList skips this step.
				if(!inlineCollections){
					String instName = instance.getClass().getName();
					if(!instName.startsWith("java.util") && !instName.startsWith("sun.")){
						// try to get a mapping of the collection if it's not a raw collection
						try {
							XMLClassMapping collMapping = getClassMapping(instance);
							List<FieldMapping> mappings = new ArrayList<FieldMapping>(collMapping.getFieldMappings());
							for(Iterator<FieldMapping> i=mappings.iterator(); i.hasNext(); ){
								XMLFieldMapping curr = (XMLFieldMapping) i.next();
								String cn = curr.getTypeAsClass().getName();
								// Fields whose declared type is a java.util or sun. class are
								// skipped here, so collection internals are not dumped.
								if(!cn.startsWith("java.util") && !cn.startsWith("sun.")){
									boolean accept = true;
									// In effect, the field named key is rejected only when
									// suppressKeys is set; every other field is accepted.
									accept &= (suppressKeys && !curr.getName().equals("key")) || !suppressKeys;
									if(accept){
										// The key guards this field during the FieldTransformer
										// call. The finally block removes it even when marshalTo
										// fails.
										String stackKey = createStackKey(instance, curr);
										stack.add(stackKey);
										FieldTransformer fTransformer = new FieldTransformer(this,stack);
										fTransformer.setFieldMapping(curr);	
										try {
											fTransformer.marshalTo(doc, destElem, instance);
										} catch(TransformerError e){
											throw e;
										} catch(Throwable t){
											log.warn("Error unmarshalling: " + curr.getFullName(), t);
										}finally{
											stack.remove(stackKey);
										}
									}
								}
							}
						} catch (InvalidClassException e) {
							// A collection subclass without a mapping falls back to being written
							// as a plain collection.
							log.warn("Error getting xml mapping for collection: " + instance.getClass() + ".  Treating as normal collection.");
						}
					}				
				}
				if(showTypes){
					destElem.setAttribute("type", resolveClass(col).getName());
				}
				// An empty collection or map produces only the element with its type attribute and
				// no items.
				if(col.isEmpty()){
					return;
				}
			}else if(isMap){
				Map<?, ?> map = (Map<?, ?>) instance;
				if(showTypes){
					destElem.setAttribute("type", resolveClass(map).getName());
				}
				if(map.isEmpty()){
					return;
				}
			}
			if(instance == null){
				throw new TransformerError("Set instance before marshalling.");
			}
			if(isCollection){				
				Collection<?> col = (Collection<?>) instance;
				marshalCollection(col, destElem);
			}else if(isMap){
				Map<?, ?> map = (Map<?, ?>) instance;
				marshalMap(map, destElem);
			}else{
				if(instance instanceof Properties){
					marshalObj(instance, mapping, doc, destElem);
				
					Properties p = (Properties) instance;
					Enumeration<Object> e = p.keys();
					while(e.hasMoreElements()){
						Object currKey = e.nextElement();
						Object val = p.get(currKey);
						Element item = doc.createElement("item");
						item.setAttribute("name", "" + currKey);
						item.setTextContent("" + val);
						destElem.appendChild(item);
					}
					return;
				}
				// A Date gets its epoch milliseconds in a time attribute, the pattern in a format
				// attribute and the formatted text as content. unmarshalByType can read it back
				// from either the text or the attribute.
				if(instance instanceof Date){
					Date date = (Date) instance;
					String timeStr = "" + date.getTime();
					destElem.setAttribute("time", timeStr);
					destElem.setAttribute("format", DATE_FORMAT.toPattern());
					destElem.appendChild(doc.createTextNode(DATE_FORMAT.format(date)));
				}else if(isSimpleType(instance.getClass())){
					Node node = doc.createTextNode("" + instance);
					destElem.appendChild(node);
				}else{
					if(mapping == null){
						// doh, can't marshal, no mapping!
						throw new TransformerError("Set mapping before marshalling.");
					}else{
						if(Modifier.isInterface(instance.getClass().getModifiers()) 
								|| Modifier.isAbstract(instance.getClass().getModifiers()))
						{
							if(showTypes){
								destElem.setAttribute("type", resolveClass(instance).getName());
							}
						}
						marshalObj(instance, mapping, doc, destElem);
					}					
				}
			}
		} finally {
			if(instance instanceof LazyLoading){
				((LazyLoading) instance).setLazyLoading(true);
			}
			// Clearing instance makes every to call one-shot, so a second call needs setInstance
			// again.
			instance = null;
		}
	}
	/**
	 * For a Proxy this returns the proxied class, so type attributes name the real type rather
	 * than the proxy class.
	 */
	private Class<?> resolveClass(Object obj) {
		Class<?> aClass = obj.getClass();
		if(obj instanceof Proxy){
			aClass = ((Proxy<?>) obj).getResolvedClass();
		}
		return aClass;
	}
	/**
	 * Builds the same key format that marshalObj builds inline. Example: hashCode 42, field full
	 * name N and class a.Foo give the key 42:N:a.Foo.
	 */
	static String createStackKey(Object instance, XMLFieldMapping curr) {
		return instance.hashCode() + ":" + curr.getFullName() + ":" + instance.getClass().getName();
	}

	/**
	 * Each entry becomes an item element holding a key child and a value child. String, primitive,
	 * Integer, Double, Float, Long, URL and Class become text, with a Class written by its name. A
	 * Date gets time and format attributes plus formatted text, and anything else is marshalled
	 * through its own class mapping.
	 */
	private void marshalMap(Map<?, ?> map, Element destElem) {
		Document doc = destElem.getOwnerDocument();
		for(Object currKey : map.keySet()){
			// A null key skips the whole entry, so neither a key element nor a value element is
			// written for it.
			if(currKey == null){
				continue;
			}
			Class<?> cls = resolveClass(currKey);
			Element e = doc.createElement("item");
			destElem.appendChild(e);
			// key
			Element keyE = doc.createElement("key");
			e.appendChild(keyE);
			if(showTypes){
				keyE.setAttribute("type", cls.getName());
			}
			if(cls.equals(String.class) 
					|| cls.isPrimitive() 
					|| cls.equals(Integer.class) 
					|| cls.equals(Double.class) 
					|| cls.equals(Float.class) 
					|| cls.equals(Long.class) 
					|| cls.equals(URL.class) 
					|| cls.equals(Class.class) 
			){
				if(cls.equals(Class.class)){
					keyE.setTextContent(((Class<?>)currKey).getName());
				}else if(currKey != null){
					keyE.setTextContent("" + currKey);
				}					
			}else if(cls.equals(Date.class)){
				Date date = (Date) currKey;
				String timeStr = "" + date.getTime();
				keyE.setAttribute("time", timeStr);
				keyE.setAttribute("format", DATE_FORMAT.toPattern());
				keyE.appendChild(doc.createTextNode(DATE_FORMAT.format(date)));
			}else{
				try {
					marshalObj(currKey, getClassMapping(currKey), doc, keyE);
				} catch (InvalidClassException ee) {
					throw new TransformerError("Error getting dynamic mapping for: " + currKey.getClass().getName(), ee); 
				}
			}
			// Value
			Object val = map.get(currKey);
			// A null value still yields an empty value element, which has no type attribute.
			if(val == null){
				e.appendChild(doc.createElement("value"));
				continue;
			}
			// Keys go through resolveClass, but a value uses its raw runtime class.
			cls = val.getClass();
			Element valueE = doc.createElement("value");
			e.appendChild(valueE);
			if(showTypes){
				valueE.setAttribute("type", cls.getName());
			}
			if(cls.equals(String.class) 
					|| cls.isPrimitive() 
					|| cls.equals(Integer.class) 
					|| cls.equals(Double.class) 
					|| cls.equals(Float.class) 
					|| cls.equals(Long.class) 
					|| cls.equals(URL.class) 
					|| cls.equals(Class.class) 
			){
				if(cls.equals(Class.class)){
					valueE.setTextContent(((Class<?>)val).getName());
				}else if(currKey != null){
					valueE.setTextContent("" + val);
				}
			}else if(cls.equals(Date.class)){
				Date date = (Date) val;
				String timeStr = "" + date.getTime();
				valueE.setAttribute("time", timeStr);
				valueE.setAttribute("format", DATE_FORMAT.toPattern());
				valueE.appendChild(doc.createTextNode(DATE_FORMAT.format(date)));
			}else{
				try {
					marshalObj(val, getClassMapping(val.getClass()), doc, valueE);
				} catch (InvalidClassException ee) {
					throw new TransformerError("Error getting dynamic mapping for: " + val.getClass().getName(), ee); 
				}
			}
		}
	}

	/**
	 * Null elements are skipped. Simple elements, URL included, become item elements with text
	 * content. Any other element becomes an element named by walking up the class hierarchy and is
	 * then filled through its own class mapping.
	 */
	private void marshalCollection(Collection<?> col, Element destElem) {
		Document doc = destElem.getOwnerDocument();
		for(Object object : col){
			if(object == null){
				continue;
			}
			Class<?> cls = resolveClass(object);
			if(cls.equals(String.class) 
					|| cls.isPrimitive() 
					|| cls.equals(Integer.class) 
					|| cls.equals(Double.class) 
					|| cls.equals(Float.class) 
					|| cls.equals(Long.class) 
					|| cls.equals(URL.class) 
					|| cls.equals(Class.class) 
			){
				Element e = doc.createElement("item");
				if(showTypes){
					e.setAttribute("type", cls.getName());
				}
				if(cls.equals(Class.class)){
					e.setTextContent(((Class<?>)object).getName());
				}else if(object != null){
					e.setTextContent("" + object);
				}
				destElem.appendChild(e);
			}else {
				// A fixed XMLNodeName on the nearest class wins. Otherwise XMLNodeNameMethod names
				// a no-argument method whose returned string is used, and if neither annotation is
				// found the name stays item.
				String nn = "item";
				Class<?> curr = object.getClass();
				while(curr != null){
					if(curr.isAnnotationPresent(XMLNodeName.class)){
						nn = curr.getAnnotation(XMLNodeName.class).value();
						break;
					}
					// If the named method can't be found or invoked, the error is logged and the
					// search continues with the superclass.
					if(curr.isAnnotationPresent(XMLNodeNameMethod.class)){
						try {
							String nnm = curr.getAnnotation(XMLNodeNameMethod.class).value();
							// The method is looked up on the object's runtime class, not on the
							// annotated class curr.
							Method meth = ReflectionCache.getCache(object.getClass()).getDeclaredMethod(nnm);
							meth.setAccessible(true);
							nn = (String) meth.invoke(object);
							break;
						} catch (Exception e1) {
							log.warn("Error finding node name", e1);
						}
					}
					curr = curr.getSuperclass();
				}
				Element e;
				// An invalid computed name makes createElement throw DOMException. The name is
				// logged when the message mentions invalid characters, and the exception is
				// rethrown.
				try {
					e = doc.createElement(nn);
				} catch(DOMException ee){
					if(ee.getMessage().contains("INVALID_CHARACTER")){
						log.error("Invalid character in node name: " + nn);	
					}
					throw ee;
				}
				if(showTypes){
					e.setAttribute("type", cls.getName());
				}
				destElem.appendChild(e);
				try {
					marshalObj(object, getClassMapping(object), doc, e);
				} catch (InvalidClassException ee) {
					throw new TransformerError("Error getting dynamic mapping for: " + object.getClass().getName(), ee);
				}
			}
		}
	}
	
	/**
	 * JSQL Support
	 * 
	 * @deprecated
	 * 
	 * @param instance
	 * @param doc
	 * @param destElem
	 */
	@Deprecated
	static void addJSQLArrayListParams(Object instance, Document doc, Element destElem) {
		// For instances of the optionally loaded class, copies the startPos and superSetCount
		// values into from and super-count attributes, but only when startPos is zero or more. Any
		// failure is logged and ignored.
		if(jsqlArrayListClass != null 
				&& ReflectionCache.getCache(instance.getClass()).eventuallyExtends(jsqlArrayListClass)){
			try {
				XMLClassMapping m = getClassMapping(instance.getClass());
				XMLFieldMapping f = (XMLFieldMapping) m.getFieldMapping("startPos");
				XMLFieldMapping s = (XMLFieldMapping) m.getFieldMapping("superSetCount");
				int from = f.getInt(instance);
				int sscount = s.getInt(instance);
				if(from > -1){
					destElem.setAttribute("from", "" + from);
					destElem.setAttribute("super-count", "" + sscount);
				}
			} catch (Exception e) {
				log.warn("Error dumping jsqlArrayList attributes.  ignoring.", e);
			} 
		}
	}
	/**
	 * Writes each mapped field of togo through a FieldTransformer. A TransformationListener then
	 * gets a chance to add to the element, and a togo that is itself a Collection or Map also has
	 * its items appended.
	 */
	private void marshalObj(Object togo, XMLClassMapping mapping, Document doc, Element destElem) throws TransformerError{
		if(togo == null){
			return;
		}
		String msg = "";
		// Depth cap: once the shared stack holds more than ten keys, togo is skipped with a
		// warning. Example: with 11 keys on the stack this call returns without writing anything.
		if(stack.size() > 10){
			for(String key : stack){
				msg+="\n\t"+key;
			}
			log.warn("Too deep, truncating dump of: " + togo.getClass().getName() + " stack:" + msg);
			return;
		}
		List<FieldMapping> mappings = new ArrayList<FieldMapping>(mapping.getFieldMappings());
		for(Iterator<FieldMapping> i=mappings.iterator(); i.hasNext(); ){
			XMLFieldMapping curr = (XMLFieldMapping)i.next();
			if(suppressKeys && curr.getName().equals("key")){
				continue;
			}
			// avoid recursion
			String stackKey = togo.hashCode() + ":" + curr.getFullName() + ":"+ togo.getClass()	.getName();
			// When this object's field is already being marshalled further up, the method returns
			// at once. That drops the remaining fields and skips the listener and item steps as
			// well.
			if(stack.contains(stackKey)){
				if(log.isDebugEnabled()){
					msg = "";
					for(String key : stack){
						msg+="\n\t"+key;
					}
					log.debug("Preventing recursion when marshalling to xml.  stack:\n"+msg);
				}
				return;
			}
			try {
				stack.add(stackKey);
				FieldTransformer fTransformer = new FieldTransformer(this,stack);
				fTransformer.setFieldMapping(curr);				
				fTransformer.marshalTo(doc, destElem, togo);
			} catch(TransformerError e){
				throw e;
			}catch(Throwable t){
				log.warn("Error unmarshalling: " + curr.getFullName(), t);
			}finally{
				stack.remove(stackKey);
			}
		}
		// The listener runs after all fields are written, so it sees the element's field content.
		if(togo instanceof TransformationListener){
			((TransformationListener) togo).onToXML(destElem);
		}
		if(togo instanceof Collection){
			marshalCollection((Collection<?>) togo, destElem);
		}
		if(togo instanceof Map){
			marshalMap((Map<?,?>) togo, destElem);
		}		
	}
	/**
	 * Builds a fresh document with a default DocumentBuilderFactory and fills it through
	 * to(Document). The document stays empty when no instance is set.
	 */
	public Document toDocument() throws TransformerError{
		try {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document doc = documentBuilder.newDocument();
			to(doc);
			return doc;
		} catch (ParserConfigurationException e) {
			throw new TransformerError("Error creating document", e);
		}
	}
	/**
	 * Wraps the stream in a UTF-8 writer that is flushed but not closed, so the caller's stream
	 * stays open.
	 */
	public void to(OutputStream out) throws TransformerError {
		try {
			to(new OutputStreamWriter(out, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			throw new TransformerError("unsupported utf-8??!", e);
		}
	}
	/**
	 * Writes using the transformer properties from createDefaultOutputProperties().
	 */
	public void to(Writer out) throws TransformerError {
		to(out, createDefaultOutputProperties());		
	}
	/**
	 * Returns a fresh Properties object on each call: UTF-8, the xml method, indentation of two
	 * spaces through the Apache xslt indent-amount key, and omit-xml-declaration only when
	 * suppressXMLDeclaration is set.
	 */
	public Properties createDefaultOutputProperties() {
		Properties props = new Properties();
		props.put("encoding", "utf-8");
		props.put("indent", "yes");
		props.put("{http://xml.apache.org/xslt}indent-amount", "2");
		props.put("method", "xml");
		if(suppressXMLDeclaration){
			props.put("omit-xml-declaration", "yes");
		}
		return props;
	}
	/**
	 * Copies every property onto the JAXP Transformer, but writes the XML declaration itself,
	 * ending it with a newline and naming the requested encoding. The document is built first,
	 * which consumes the one-shot instance before any output is written. Any failure, including
	 * I/O, is wrapped in TransformerError.
	 */
	public void to(Writer out, Properties props) throws TransformerError {
		try {
			Document doc = toDocument();
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(out);
			if(props == null){
				props = createDefaultOutputProperties();
			}
			for(Object currKey : props.keySet()){
				Object v = props.get(currKey);
				transformer.setOutputProperty("" + currKey, "" + v);
			}
			// The declaration is written only when omit-xml-declaration is absent or no. Any other
			// value, such as yes, leaves it out.
			if(!suppressXMLDeclaration){
				Object v = props.get("omit-xml-declaration");
				boolean writeIt = false;
				if(v == null || ("" + v).toLowerCase().equals("no")){
					writeIt = true;
				}
				if(writeIt){
					String encoding = "utf-8";
					if(props.containsKey("encoding")){
						encoding = "" + props.getProperty("encoding");
					}
					String decl = "<?xml version=\"1.0\" encoding=\""+encoding+"\"?>\n";
					out.write(decl.toCharArray());
					out.flush();
				}	
			}
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes"); // declaration, if any, is written above
			transformer.transform(source, result);
			out.flush();
		} catch (Exception e) {
			throw new TransformerError("Error transforming", e);
		}
	}
	/**
	 * Serialises the current instance, so calling toString, for example from a log line, consumes
	 * the one-shot instance.
	 */
	@Override
	public String toString() {
		try {
			return transformToString();
		} catch (TransformerError e) {
			throw new RuntimeException("Error transforming", e);
		}
	} 
	/**
	 * Uses the default output properties, so it includes the declaration unless
	 * suppressXMLDeclaration is set.
	 */
	public String transformToString() throws TransformerError{
		StringWriter writer = new StringWriter();
		to(writer);
		return writer.toString();
	}

	/**
	 * Sets the mapping for unmarshalling without touching instance.
	 */
	public void setType(Class<?> type) throws TransformerError, InvalidClassException {
		mapping = getClassMapping(type);
	}

	/**
	 * When no mapping is set, the root element's type attribute names the class. It is loaded
	 * through this class's loader without being initialised.
	 */
	public <T> T from(Document doc) throws TransformerError {
		Element elem = doc.getDocumentElement();
		if(mapping == null){
			// dynamic type
			String typeStr = elem.getAttribute("type");
			if(typeStr != null && typeStr.length() != 0){
				try {
					setType(Class.forName(typeStr, false, ClassTransformer.class.getClassLoader()));
				} catch (InvalidClassException e) {
					throw new TransformerError("InvalidClass: " + typeStr, e);
				} catch (ClassNotFoundException e) {
					throw new TransformerError("Could not find class: " + typeStr, e);
				}
			}
		}
		return from(elem);
	}
	/**
	 * Attributes and child elements are matched to field mappings by XML node name and handed to a
	 * FieldTransformer. The element's text goes to the text-node mapping if there is one, and a
	 * List or Map instance also collects typed child items. The result may be replaced by a
	 * TransformationListener and is then validated when it implements Validate.
	 */
	public <T> T from(Element elem) throws TransformerError{
		if(mapping == null){
			// try dynamic type
			String type = elem.getAttribute("type");
			if(type != null && type.length() > 0){
				try {
					setType(Class.forName(type, false, ClassTransformer.class.getClassLoader()));
				} catch (InvalidClassException e) {
					throw new TransformerError("Invalid class when accessing: " + type, e);
				} catch (ClassNotFoundException e) {
					throw new TransformerError("Could not find dynamic type: " + type + ".  Ensure classpath is correct.");
				}
			}
		}
		if(mapping == null){
			// doh. cant create instance.		
			Document outDoc = XMLUtil.newDocument();
			Node impNode = outDoc.importNode(elem, true); // import brings into new context on the next line (see javadoc)
			outDoc.appendChild(impNode);
			return (T) outDoc;
		}
		// An instance set beforehand is filled in place; otherwise the mapping creates a new one.
		if(instance == null){
			try {
				instance = mapping.createInstance();	
			} catch (InstantiationException e) {
				throw new TransformerError(e.getMessage(), e);
			}
		}
		if(instance.getClass().getName().contains("SourceFolder")){
			log.debug("break");
		}
		if(log.isDebugEnabled()){
			log.debug("Unmarshalling: " + mapping.getForClassAsString() + " from:\n" + XMLUtil.elementToString(elem));
		}
		// An attribute without a matching field is ignored, or throws under strict matching
		// through getFieldMappingByXMLNodeName.
		NamedNodeMap attrs = elem.getAttributes();
		for(int i=0; i<attrs.getLength(); i++){
			Node curr = attrs.item(i);
			FieldTransformer fTransformer = new FieldTransformer(this);
			XMLFieldMapping fMapping = getFieldMappingByXMLNodeName(curr.getNodeName());
			if(fMapping != null){
				fTransformer.setFieldMapping(fMapping);
				fTransformer.setInstance(instance);
				fTransformer.transformFrom(curr);
			}			
		}
		NodeList elems = elem.getChildNodes();
		for(int i=0; i<elems.getLength(); i++){
			Node curr = elems.item(i);
			// Text, comment and other non-element children are ignored here; the element's text is
			// handled through the text-node mapping further down.
			if(!(curr instanceof Element)){
				continue;
			}
			FieldTransformer fTransformer = new FieldTransformer(this);
			String nodeName = curr.getNodeName();
			if(nodeName.equals("folders")){
				log.debug("break");
			}
			XMLFieldMapping fMapping = getFieldMappingByXMLNodeName(nodeName);
			if(fMapping != null){
				boolean skip = false;
				// The check uses the field's declared type, so a field typed as User or as any
				// subtype of it is skipped.
				if(secure){
					if(ReflectionCache.getCache(fMapping.getTypeAsClass()).eventuallyImplements(User.class)){
						log.warn("Refusing to unmarshall a user in secure mode.");
						skip = true;
					}
				}
				if(!skip){
					fTransformer.setFieldMapping(fMapping);
					fTransformer.setInstance(instance);
					fTransformer.transformFrom(curr);
				}
			}else if(warnUnknown){
				log.warn("Unknown element: " + nodeName + " in xml for object: " + instance.getClass().getName() );				
			}
		}
		// The whole text content of the element is used, including text from nested descendants.
		XMLFieldMapping textMapping = mapping.getTextNodeMapping();
		if(textMapping != null){
			try {
				textMapping.setFromString(instance,
						elem.getTextContent());	
			} catch (Exception e) {
				throw new TransformerError("Error setting field: " + textMapping.getFullName() + " from string: " + elem.getTextContent(), e);
			}
		}
		// Every child element is tried, whether or not it also matched a field above. A child
		// without a type attribute, or whose class can't be loaded, decodes to null and is left
		// out.
		if(instance instanceof List<?>){
			List<Object> asList = (List<Object>) instance;
			elems = elem.getChildNodes();
			for( int i=0; i<elems.getLength(); i++){
				Node curr = elems.item(i);
				if(curr instanceof Element){
					Element currE = (Element) curr;
					Object val = unmarshalByType(currE);
					if(val != null){
						asList.add(val);
					}
				}
			}
		}
		// Each child element that has a key child becomes one entry. An entry whose key decodes to
		// null is dropped.
		if(instance instanceof Map<?,?>){
			@SuppressWarnings("unchecked")
			Map<Object,Object> asMap = (Map<Object, Object>) instance;
			elems = elem.getChildNodes();
			for( int i=0; i<elems.getLength(); i++){
				Node curr = elems.item(i);
				if(curr instanceof Element){
					Element keyE = getChildElementByName((Element)curr, "key");
					if(keyE != null){
						Element valE = getChildElementByName((Element)curr, "value");
						Object keyVal = unmarshalByType(keyE);
						if(keyVal != null){
							Object valVal = unmarshalByType(valE);
							asMap.put(keyVal, valVal);
						}		
					}					
				}
			}
		}
		// A non-null return from onFromXML replaces the instance as the result, so a listener can
		// substitute another object.
		if(instance instanceof TransformationListener){
			Object v2 = ((TransformationListener) instance).onFromXML(elem);
			if(v2 != null){
				instance = v2;
			}
		}
		Object val = instance;
		if(val instanceof Validate){
			try {
				((Validate) val).validateAssert();
			} catch (ValidationException e) {
				throw new TransformerError("Error validating", e);
			}
		}
		// Clearing both fields makes the transformer one-shot for reading; a second from call
		// resolves its type again.
		instance = null;
		mapping = null;
		return (T) val;
	}
	/**
	 * Returns the first direct element child with exactly this name, or null. Deeper descendants
	 * are not searched.
	 */
	private Element getChildElementByName(Element parent, String toFind) {
		NodeList cns = parent.getChildNodes();
		for(int i=0; i<cns.getLength(); i++){
			Node curr = cns.item(i);
			if(curr instanceof Element && curr.getNodeName().equals(toFind)){
				return (Element) curr;
			}
		}
		return null;
	}
	/**
	 * Returns null when the type attribute is missing or blank, or when its class can't be loaded.
	 */
	private Object unmarshalByType(Element currE) {
		Object val = null;
		if(currE.hasAttribute("type")){
			String cn = currE.getAttribute("type");
			if(cn != null && cn.trim().length() > 0){
				try {
					Class<?> type = getClass().getClassLoader().loadClass(cn);
					val = unmarshalByType(currE, type);
				} catch (ClassNotFoundException e) {
					log.warn("Could not load required class: " + cn);
				}
			}						
		}
		return val;
	}

	/**
	 * String takes the element's text, and Date, File, Boolean and Class each have their own
	 * parsing. Any other type is decoded by a nested ClassTransformer that shares these settings
	 * and the stack but has its own mapping, so this transformer's state is untouched.
	 */
	private Object unmarshalByType(Element curr, Class<?> type) {
		Object val = null;
		if(String.class.equals(type)){
			val = curr.getTextContent();
		}else if(Date.class.equals(type)){
			// A date is first parsed as a date string, then read as epoch milliseconds from the
			// text, then taken from the time attribute. If all of these fail it defaults to the
			// current time with a warning.
			try{
				val = new Date(curr.getTextContent());
			}catch(IllegalArgumentException e){
				// try long
				try {
					val = new Date(Long.parseLong(curr.getTextContent()));
				} catch (NumberFormatException ee) {
					// *sigh* try attributes
					if(curr instanceof Element){
						String timeStr = curr.getAttribute("time");
						if(timeStr != null && timeStr.length() > 0){
							val = new Date(Long.parseLong(timeStr));
						}
					}
					if(val == null){
						log.warn("Bad date: " + curr.getTextContent() + ", using now");
						val = new Date();
					}
				}
			}						
		}else if(File.class.equals(type)){
			// verify file exists - but always return string
			String sval = curr.getTextContent();
			File currFile = null; 
			// An empty, missing or dot value maps to baseDir when relativePaths is on. Otherwise
			// the text is tried as given and then relative to baseDir, and a missing file only
			// logs a warning.
			if((sval == null || sval.equals(".") || sval.length() == 0) && relativePaths){
				// any relative files should resolve against the current file structure
				currFile = baseDir;
			}else{
				currFile = new File(sval);
				if(!currFile.exists() && baseDir != null){
					File tFile = new File(baseDir, sval);
					if(tFile.exists()){
						currFile = tFile;
					}
				}
			}			
			if(currFile != null){
				if(!currFile.exists()){
					log.warn("File in xml: " + sval + " no longer exists.");
				}
				val = sval;
			}
		}else if(Boolean.class.equals(type)){
			// try to be smart with booleans
			String sval = curr.getTextContent();
			// Any text other than FALSE, OFF or NO, in any case, decodes as true, including an
			// empty string. For example, yes, 1 and 0 all decode as true.
			val = false;
			if(sval != null ){
				val = true; // poor mans boolean.  inverse off of FALSE
				sval = sval.toUpperCase();
				if(sval.equals("FALSE") || sval.equals("OFF") || sval.equals("NO")){
					val = false;
				}
			}
		}else if(Class.class.equals(type)){
			try {
				val = Class.forName(curr.getTextContent()); 
			} catch (ClassNotFoundException e) {
				log.warn("No class: " + curr.getTextContent());
			}
		}else{
			// ASSUME!!! Element
			val = new ClassTransformer(this, type).from(curr);
		}
		return val;
	}
	public void setWarnUnknown() {
		warnUnknown = true;
	}
	/**
	 * Looks up a field by its XML name, case-insensitively when ignoreCase is set. A miss returns
	 * null and is logged only at debug level, unless strict matching turns it into a
	 * TransformerError.
	 */
	private XMLFieldMapping getFieldMappingByXMLNodeName(String nodeName) throws TransformerError {
		XMLFieldMapping fMapping = mapping.getFieldMappingByXMLNodeName(nodeName, ignoreCase);
		if(fMapping == null){
			String msg = "No field mapping for: " + mapping.getForClassAsString() + "." + nodeName;
			if(strictMatching){
				throw new TransformerError(msg);
			}
			log.debug(msg);
		}
		return fMapping;
	}
	public void setStrictMatching() {
		strictMatching = true;
	}
	
	/**
	 * Shared by every from(InputSource) call and configured once in the static block below.
	 */
	static DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	static {
		// keep external entities and DTDs out of parsed input
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			log.warn("Could not disable external entities", e);
		}
		// XInclude and entity expansion are turned off even when setting the features above fails.
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
	}
	/**
	 * Any parse failure becomes a TransformerError. The parsed document then goes through
	 * from(Document) to resolve its type.
	 */
	public <T> T from(InputSource src) throws TransformerError{
		Document doc;
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(src);
		} catch (Exception e) {
			throw new TransformerError("Error parsing input xml", e);
		} 	
		return from(doc);
	}
	public <T> T from(String xml) throws TransformerError{
		return from(new InputSource(new StringReader(xml)));
	}
	/**
	 * Missing parent directories are created, and baseDir becomes the parent before writing, so
	 * relative paths are computed against the output file's directory.
	 */
	public void to(File saveFile, boolean append) throws TransformerError, IOException {
		Properties props = createDefaultOutputProperties();
		// When appending to an existing file the declaration is omitted, so only the first
		// document in the file has one.
		props.put("omit-xml-declaration", append && saveFile.exists() ? "yes" : "no");
		if(saveFile.getParentFile() != null && !saveFile.getParentFile().exists()){
			saveFile.getParentFile().mkdirs();
		}
		baseDir = saveFile.getParentFile();
		FileWriter out = new FileWriter(saveFile, StandardCharsets.UTF_8, append);
		try {
			to(out, props);
		}finally{
			out.close();			
		}
	}
	/**
	 * Unlike the appending overload, this takes the parent from the canonical path, so a bare file
	 * name still gets the current directory as baseDir.
	 */
	public void to(File saveFile) throws TransformerError, IOException{
		File p = saveFile.getCanonicalFile().getParentFile();
		if(p != null && !p.exists()){
			p.mkdirs();
		}
		baseDir = p;
		FileWriter out = new FileWriter(saveFile, StandardCharsets.UTF_8);
		try {
			to(out);
		}finally{
			out.close();			
		}
	}
	/**
	 * Does nothing when no instance is set. For the root it uses elementName if that is set, then
	 * a name made from a simple type's class name, then item when there is no mapping, and finally
	 * the mapping's XML node name. DOM instances are imported directly as the root, without a type
	 * attribute.
	 */
	public void to(Document doc) throws TransformerError{
		if(instance == null){
			return;
		}
		if(comment != null){
			// The comment text is padded with newlines so it sits on its own lines, and it is
			// added as a top-level node before the root element.
			Comment commentNode = doc.createComment("\n" + comment + "\n");
			doc.appendChild(commentNode);
		}
		if(instance instanceof Document){
			instance = ((Document) instance).getDocumentElement();
		}
		if(instance instanceof Element){
			// after creating a standalone doc becomes null;
			Element elem = (Element) doc.importNode((Element) instance, true);
			doc.appendChild(elem);
			return;
		}
		Element elem;
		if(elementName != null){
			elem = doc.createElement(elementName);
		}else{
			if(isSimpleType(instance.getClass())){
				elem = doc.createElement(TextUtil.makeXMLName(instance.getClass().getSimpleName()));
			}else if(mapping == null){
				// create from basic types
				elem = doc.createElement("item");
			}else{
				try {
					elem = doc.createElement(mapping.getXMLNodeName());
				} catch(DOMException e){
					if(e.getMessage().contains("INVALID_CHARACTER_ERR")){
						log.warn("Bad xml character in: " + mapping.getXMLNodeName());
					}
					throw e;
				}
			}			
		}
		doc.appendChild(elem);
		to(doc, elem);
	}
	/**
	 * baseDir becomes the file's directory, so relative File values in the XML resolve next to it.
	 * The stream is closed after parsing.
	 */
	public <T> T from(File src) throws FileNotFoundException, TransformerError {
		baseDir = src.getParentFile();
		return from(new FileInputStream(src), true);
	
	}

	public <T> T from(Reader stringReader) throws TransformerError{
		return from(new InputSource(stringReader));
	}
	/**
	 * Streams the input through a SAX parser instead of building a DOM. ObjectProducer uses the
	 * current mapping to build objects and passes them to listener. The shared factory is created
	 * on first use with external entities and external DTD loading disabled, and a failure to
	 * disable them is only logged.
	 */
	public void from(InputStream xmlStream, Listener listener) throws TransformerError {
		if(saxFactory == null){
			SAXParserFactory sf = SAXParserFactory.newInstance();
			// keep external entities and DTDs out of parsed input
			try {
				sf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				sf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				sf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (Exception e) {
				log.warn("Could not disable external entities", e);
			}
			saxFactory = sf;
		}
		try{
			SAXParser parser = saxFactory.newSAXParser();
			ObjectProducer handler = new ObjectProducer(mapping, listener);
			parser.parse(xmlStream, handler);			
		}catch(Exception e){
			throw new TransformerError(e.getMessage(), e);
		}
	}

	/**
	 * Opens the URL's stream and closes it after parsing.
	 */
	public <T> T from(URL pkgMappingUrl) throws TransformerError, IOException {
		return from(pkgMappingUrl.openStream(), true);
	}

	public <T> T from(InputStream is) throws TransformerError {
		return from(new InputSource(is));
	}
	/**
	 * Passing true adds omit-xml-declaration=yes. Passing false still honours
	 * suppressXMLDeclaration through the default properties.
	 */
	public String transformToString(boolean suppressHeader) throws TransformerError{
		Properties fmt = createDefaultOutputProperties();
		if(suppressHeader){
			fmt.put("omit-xml-declaration", "yes");			
		}
		StringWriter writer = new StringWriter();
		to(writer, fmt);
		return writer.toString();
	}
	public String toString(boolean suppressHeader) throws TransformerError{
		return transformToString(suppressHeader);
	}
	/**
	 * Disables type attribute output.
	 * 
	 * @return
	 */
	public ClassTransformer suppressTypes(){
		// Output without type attributes can only be read back with an explicit type, because from
		// and unmarshalByType rely on that attribute when no mapping is set.
		showTypes = false;
		return this;
	}
	public ClassTransformer setInlineCollections(){
		// Turns off the mapped-field pass for collection subclasses in to(Document, Element);
		// their items are still written.
		inlineCollections = true;
		return this;
	}
	public ClassTransformer suppressKeys() {
		suppressKeys = true;
		return this;
	}
	public ClassTransformer setComment(String comment){
		this.comment = comment;
		return this;
	}
	public ClassTransformer setElementName(String elementName){
		// Overrides the root element name that to(Document) would otherwise choose.
		this.elementName = elementName;
		return this;
	}
	public ClassTransformer suppressXMLDeclaration(){
		suppressXMLDeclaration = true;
		return this;
	}
	/**
	 * A failure to close is printed and not rethrown, so the parse result or its exception is what
	 * the caller sees.
	 */
	public <T> T from(InputStream in, boolean closeIn) {
		try{
			return from(in);
		}finally{
			if(closeIn){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
