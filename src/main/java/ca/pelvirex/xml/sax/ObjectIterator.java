/*
 * Streams typed objects out of an XML source without loading the whole document. A daemon thread,
 * started by the constructor, runs a SAX parse. The handler copies each subtree rooted at the
 * chosen element name into a fresh DOM document, and onParse turns that document into an object
 * with ClassTransformer. The parser thread and the consumer hand objects over through the single
 * slot currObj. onParse waits on takenMutex until the slot is empty, then fills it. hasNext waits
 * on availableMutex until the slot is filled or parsing stops, and next empties the slot. The
 * instance is its own Iterable, so its objects can be walked only once.
 */
package ca.pelvirex.xml.sax;

import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.xml.XMLUtil;
import ca.pelvirex.xml.io.ClassTransformer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ObjectIterator<T> implements Iterable<T>, Iterator<T> {
	private final String elemName;
	private final Class<?> objectClass;
	private final IteratorHandler handler;
	private final InputSource in;
	/**
	 * Holds at most one converted object between the two threads; null means the consumer has
	 * taken the last one.
	 */
	private volatile Object currObj;
	private final Object takenMutex = new Object();
	private final Object availableMutex = new Object();
	/**
	 * Cleared by the parser thread when parsing ends or fails, so hasNext can stop waiting and
	 * report the end.
	 */
	private volatile boolean running = true;
	/**
	 * Set only by the parser thread; hasNext rethrows it once no pending object remains.
	 */
	private volatile Exception error;
	
	public ObjectIterator(Class<?> objectClass, String elementName, InputSource in) {
		this.objectClass = objectClass;
		this.elemName = elementName;
		this.handler = new IteratorHandler();
		this.in = in;
		// The thread starts inside its own constructor and reads in and handler, so these fields
		// must already be assigned at this point.
		new IteratorThread();
	}
	
	public ObjectIterator(Class<?> objectClass, InputSource in) {
		// The element name is derived from the class's simple name by TextUtil.makeXMLName.
		this(objectClass, TextUtil.makeXMLName(objectClass.getSimpleName()), in);
	}
	
	public ObjectIterator(Class<?> objectClass, File inFile) throws FileNotFoundException {
		this(objectClass, new InputSource(new BufferedInputStream(new FileInputStream(inFile))));
	}
	
	public ObjectIterator(Class<?> objectClass, String elemName, File xmlFile) throws FileNotFoundException {
		this(objectClass, elemName, new InputSource(new BufferedInputStream(new FileInputStream(xmlFile))));
	}
	
	public class IteratorThread extends Thread {
		public IteratorThread() {
			super("sax-iterator");
			setDaemon(true);
			start();
		}
		
		@Override
		public void run() {
			running = true;
			try {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// do not resolve external entities
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				SAXParser saxParser = factory.newSAXParser();
				
				
				saxParser.parse(in, handler);

			} catch (Exception e) {
				error = e;
			} finally {
				// Done in finally so that a consumer blocked in hasNext wakes even when the parse
				// throws before endDocument runs.
				running = false;
				synchronized(availableMutex) {
					availableMutex.notify();	
				}
			}
		}
	}
	
	public class IteratorHandler extends DefaultHandler {
		private boolean capturing = false;
		private Document doc = null;
		private Element currE;
		private int depth = 0;
		
		public void startDocument () throws SAXException {
			running = true;
		}
	
		public void startElement (String uri, String localName, String qName, Attributes attributes) throws SAXException {
			if (!running) return;
			boolean started = false;
			// A nested element with the same name only raises depth and stays inside the outer
			// capture. For example, with <item><item/></item>, depth goes 0→1 at the inner start
			// and back to 0 at the inner end. Only the outer end tag emits an object.
			if (qName.equals(elemName)) {
				if (!capturing)
					capturing = true;
				else
					depth++;
			}
			if (capturing) {
				// The first element of a capture becomes the document root; each later element is
				// appended under the current element.
				if (doc == null) {
					started = true;
					doc = XMLUtil.newDocument();
				}
				Element newE = doc.createElement(qName);
				if (started)
					doc.appendChild(newE);
				else
					currE.appendChild(newE);
				for (int i = 0; i < attributes.getLength(); ++i) {
					String n = attributes.getQName(i);
					String v = attributes.getValue(i);
					newE.setAttribute(n, v);
				}
				currE = newE;
			}
		}
	
		public void characters (char ch[], int start, int length) throws SAXException {
			if (!running) return;
			if (capturing)
				currE.appendChild(doc.createTextNode(new String(ch, start, length)));
		}
	
		public void endElement (String uri, String localName, String qName) throws SAXException {
			if (!running) return;
			// For the captured root, the parent is the Document, not an Element, so currE stays on
			// the root until the capture ends.
			if (capturing && currE.getParentNode() instanceof Element)
				currE = (Element) currE.getParentNode();
			if (capturing && elemName.equals(qName)) {
				if (depth == 0) {
					// onParse blocks until the previous object has been taken, so the parser never
					// runs more than one object ahead of the consumer.
					onParse(doc.getDocumentElement());
					doc = null;
					capturing = false;
				} else {
					depth--;
				}
			}
		}
	
		public void endDocument () throws SAXException {
			running = false;
			synchronized(availableMutex) {
				availableMutex.notify();	
			}
		}
	}
	
	public void onParse(Element documentElement) {
		synchronized(takenMutex) {
			try {
				while (currObj != null)
					takenMutex.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// The DOM-to-object conversion runs outside both locks, so the consumer is not blocked
		// while it happens.
		Object obj = new ClassTransformer(objectClass).from(documentElement);
		synchronized(availableMutex) {
			currObj = obj;
			availableMutex.notify();	
		}
	}
	
	@Override
	public boolean hasNext() {
		synchronized(availableMutex) {
			try {
				while (currObj == null && running)
					availableMutex.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}	
		}
		// The pending object is checked before error, so objects parsed before a failure are still
		// delivered.
		if (currObj != null)
			return true;
		if (error != null)
			throw new RuntimeException(error);
		return false;
	}

	@Override
	public T next() {
		if (!hasNext())
			throw new NoSuchElementException();
		Object t = currObj;
		// Emptying the slot and then notifying takenMutex releases the parser thread waiting in
		// onParse.
		currObj = null;
		synchronized(takenMutex) {
			takenMutex.notify();
		}
		return (T) t;
	}

	@Override
	public void remove() {
		throw new RuntimeException("not supported");
	}

	@Override
	public Iterator<T> iterator() {
		// Returns this same instance, so a second for-each loop continues from the current
		// position rather than restarting.
		return this;
	}
}
