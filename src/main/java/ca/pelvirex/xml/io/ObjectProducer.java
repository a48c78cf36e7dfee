/*
 * Builds objects from a SAX stream by following an XMLClassMapping, and reports progress to a
 * Listener as events. The root element creates an instance of the root mapping. Each nested
 * element is looked up as a field of the current object's mapping. A complex field pushes the
 * current context on parentStack and starts a child object. A simple field collects its text,
 * which is converted and set at its end tag. An object's end tag sends EndObjectEvent and pops the
 * parent back. Unknown elements are skipped as a whole by counting depth.
 */
package ca.pelvirex.xml.io;

import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.xml.mapping.XMLClassMapping;
import ca.pelvirex.xml.mapping.XMLFieldMapping;
import ca.pelvirex.xml.mapping.XMLMappings;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class handles taking a sax stream and sending out object population
 * events.
 */
class ObjectProducer extends DebugHandler {
	/**
	 * Sent at the end tag of an object element, with the finished object and its mapping.
	 */
	public class EndObjectEvent extends Event {
		Object obj;
		XMLClassMapping mapping;

		public EndObjectEvent(Object obj, XMLClassMapping mapping) {
			super("EndObject: " + obj);
			this.obj = obj;
			this.mapping = mapping;
		}
	}

	/**
	 * Reports a field value. wasSet is false for a complex child that was built but not assigned
	 * to its parent, because the listener did not ask for assignment.
	 */
	public static class FieldEvent extends Event {
		XMLFieldMapping fieldMapping;
		Object instance;
		Object fieldValue;
		boolean wasSet;// was the field set, not blocked by filter & etc

		public FieldEvent(XMLFieldMapping fieldMapping, Object obj,
				Object fieldValue, boolean wasSet) {
			super("Field event: " + fieldMapping.getName());
			this.fieldMapping = fieldMapping;
			this.instance = obj;
			this.fieldValue = fieldValue;
			this.wasSet = wasSet;
		}
	}

	/**
	 * State for one object under construction. assignComplex holds the listener's answer from
	 * ObjectStartEvent, and sentStart limits that event to once per object.
	 */
	public static class ObjectContext {
		XMLClassMapping mapping;
		Object obj;
		boolean assignComplex = false;
		boolean sentStart = false;

		public ObjectContext(XMLClassMapping mapping, Object obj) {
			super();
			this.obj = obj;
			this.mapping = mapping;
		}
	}

	/**
	 * The listener may set assign to true so that complex children are set on obj as they are
	 * built.
	 */
	public static class ObjectStartEvent extends Event {
		public Object obj;
		public XMLClassMapping classMapping;
		public boolean assign = false;

		public ObjectStartEvent(Object obj, XMLClassMapping classMapping) {
			super("ObjectStart: " + obj);
			this.obj = obj;
			this.classMapping = classMapping;
		}
	}

	private final static Logger log = Logger.getLogger(ObjectProducer.class);
	private final Listener listener;
	/**
	 * Contexts of the enclosing objects, with the innermost parent last.
	 */
	private final List<ObjectContext> parentStack = new ArrayList<ObjectContext>();
	private final XMLClassMapping rootMapping;
	/**
	 * The object being filled. It is null before the root tag and again after the root closes.
	 */
	private ObjectContext ctx;
	private final Object rootInstance;
	/**
	 * Non-null only inside a simple field element. endElement uses it to tell a field's end from
	 * an object's end.
	 */
	private Class<?> currType;
	private XMLFieldMapping fieldMapping;
	private Object parentObj;
	/**
	 * Also raised when a child object fails to build, so that child's nested tags and end tag are
	 * consumed without effect.
	 */
	private int skipped; // depth inside an element that has no field
	/**
	 * Gathers text across several characters calls, since a parser may split one element's text.
	 */
	private final StringBuilder text = new StringBuilder();

	/**
	 * The root instance is created here, so a failure to instantiate surfaces as
	 * InstantiationException from the constructor.
	 */
	public ObjectProducer(XMLClassMapping mapping, Listener listener)
			throws InstantiationException {
		this.listener = listener;
		this.rootMapping = mapping;
		this.rootInstance = mapping.createInstance();
	}

	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);
		// lookup value, set on this object and this parentObj
		XMLClassMapping parentMapping = rootMapping;
		if (ctx != null) {
			parentMapping = ctx.mapping;
			// While skipping, every nested element counts as skipped whatever its name, so the
			// depth matches the end tags to come. For example, <unknown><a/></unknown> raises
			// skipped to 2, and the two end tags bring it back to 0.
			fieldMapping = skipped > 0 ? null : parentMapping.getFieldMappingByXMLNodeName(name);
			if (fieldMapping == null) {
				log.warn("No field: " + name + " within mapping: "
						+ parentMapping.getForClassAsString());
				skipped++;
				return;
			}
		}
		// Starts fresh text for the element just opened, so text from an earlier field never leaks
		// in.
		text.setLength(0);

		// The ctx is null in the case where the root tag is matched.
		// Simple (non-complex) fields only record their type here; their
		// value is set from their whole text at their end tag.

		if (ctx == null || fieldMapping.isComplex()) {
			currType = null;
			Object parent = null;
			try {
				Object obj;
				XMLClassMapping classMapping;
				if (ctx != null) {
					ObjectStartEvent evt = new ObjectStartEvent(ctx.obj,
							ctx.mapping);
					// The start event for a parent goes out when its first complex child appears,
					// and only once.
					if (!ctx.sentStart) {
						this.listener.onEvent(this, evt);
						ctx.assignComplex = evt.assign;
					}
					ctx.sentStart = true;

					// The parent is pushed before the child is constructed, so the catch below can
					// pop it again if construction fails.
					parentStack.add(ctx);
					obj = ReflectionCache.getCache(
							fieldMapping.getTypeAsClass()).construct();
					classMapping = (XMLClassMapping) XMLMappings.getInstance()
							.getClassMapping(fieldMapping.getTypeAsClass());
					parent = ctx.obj;
				} else {
					classMapping = rootMapping;
					obj = classMapping.createInstance();
				}

				// Read from the parent context before ctx is replaced on the next line.
				boolean assign = ctx != null && ctx.assignComplex;
				ctx = new ObjectContext(classMapping, obj);
				// Runs after ctx points at the new object, so attributes go to the child, not the
				// parent.
				setAttributes(attributes);
				if (assign)
					fieldMapping.set(parent, obj);
				if (parent != null)
					this.listener.onEvent(this, new FieldEvent(fieldMapping, parent,
							obj, assign));

			} catch (Exception e) {
				// remove succeeds only while ctx is still the pushed parent, that is, when failure
				// came before the new context was installed. The parent then stays current and the
				// child's content is skipped.
				if (parentStack.remove(ctx))
					skipped++; // the child's elements and end tag are skipped
				log.error(
						"Error instantiating class: "
								+ fieldMapping.getTypeAsClass().getName(), e);
			}
		} else
			currType = fieldMapping.getTypeAsClass();
	}

	/**
	 * Each attribute is looked up by qualified name as a field of the current mapping and set from
	 * its string value. Any failure is only logged.
	 */
	private void setAttributes(final Attributes attributes) {
		for (int i = 0; i < attributes.getLength(); i++) {
			String name = attributes.getQName(i);
			String value = attributes.getValue(i);

			// An attribute with no matching field gives null here. The NullPointerException that
			// follows is caught below and logged as a warning.
			XMLFieldMapping afm = ctx.mapping.getFieldMappingByXMLNodeName(name);
			try {
				afm.setFromString(ctx.obj, value);
			} catch (Exception e) {
				log.warn("Error setting attribute: " + name
						+ " from string: " + value, e);
			}
		}
	}

	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);
		// End tags of skipped elements only reduce the depth.
		if (skipped > 0) {
			skipped--;
			return;
		}
		if (currType != null) {
			String val = text.toString();
			// Whitespace-only text leaves the field untouched.
			if (val.trim().length() > 0) {
				Object simple = XMLFieldMapping.getTypeValueFromString(
						currType, val);
				if (fieldMapping != null) {
					try {
						fieldMapping.set(ctx.obj, simple);

						// Simple fields are reported only after the object's start event was sent,
						// so fields read before its first complex child produce no FieldEvent.
						if (ctx.sentStart)
							this.listener.onEvent(
									this,
									new FieldEvent(fieldMapping, ctx.obj, simple,
											true));
					} catch (Exception e) {
						log.error("Error setting field: " + fieldMapping.getFullName()
								+ " with: "
								+ simple.getClass().getName() + " from: " + val);
					}
				} else
					log.warn("No field mapping known for val: " + val);
			}
			currType = null; // end of a simple field, not of an object
			return;
		}
		// No simple field is open, so this tag closes an object. After the root closes the stack
		// is empty and ctx stays null.
		this.listener.onEvent(this,
				new EndObjectEvent(this.ctx.obj, this.ctx.mapping));
		ctx = null;
		if (!parentStack.isEmpty()) {
			ctx = parentStack.remove(parentStack.size() - 1);
		}
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		String val = new String(ch, start, length);
		// Text outside a simple field is dropped, and logged only if it is not blank.
		if (currType != null)
			text.append(val);
		else if (val.trim().length() > 0)
			log.warn("No type associated for val: " + val);
	}
}
