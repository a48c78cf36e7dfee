/*
 * Base SAX handler that logs each parse event at debug level, so subclasses that call super get a
 * trace of the stream. Each method checks isDebugEnabled first, so the message strings are built
 * only when debug logging is on.
 */
package ca.pelvirex.xml.io;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that logs parsing events at debug level.
 */
public abstract class DebugHandler extends DefaultHandler {
	private final static Logger log = Logger.getLogger(DebugHandler.class);

	public void startDocument() throws SAXException {
		if (log.isDebugEnabled())
			log.debug("Start document");
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (log.isDebugEnabled())
			log.debug("Characters: " + new String(ch, start, length));
	}

	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		if (log.isDebugEnabled()) {
			String attrStr = "";
			// Attributes are joined with commas, each as local name, URI and qualified name
			// followed by its value. For example, a single attribute id="3" with no namespace logs
			// as "L:id|U:|Q:id=3" when the parser reports a local name.
			for (int i = 0; i < attributes.getLength(); i++) {
				if (attrStr != "")
					attrStr += ",";
				attrStr += "L:" + attributes.getLocalName(i) + "|" + "U:"
						+ attributes.getURI(i) + "|" + "Q:"
						+ attributes.getQName(i) + "=" + attributes.getValue(i);
			}

			log.debug("Start elem: uri: " + uri + " localName: " + localName
					+ " name: " + name + " attributes: [" + attrStr + "]");
		}
	}

	public void endElement(String uri, String localName, String name)
			throws SAXException {
		if (log.isDebugEnabled())
			log.debug("End elem: uri: " + uri + " localName: " + localName
					+ " name: " + name);
	}

	public void endDocument() throws SAXException {
		if (log.isDebugEnabled())
			log.debug("End document");
	}
}
