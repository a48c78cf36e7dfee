/*
 * Callbacks for writing extra content into an XML element and for building a result object from
 * one.
 */
package ca.pelvirex.xml.io;

import org.w3c.dom.Element;

public interface TransformationListener {
	void onToXML(Element to);
	Object onFromXML(Element from);
}
