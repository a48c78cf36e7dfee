/*
 * Contract for writing content into a DOM document beneath a given root element.
 */
package ca.pelvirex.xml;

import java.io.IOException;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface DOMGenerator {

  public void generateTo(Document doc, Element root)
                                                    throws IOException, TransformerException;
}
