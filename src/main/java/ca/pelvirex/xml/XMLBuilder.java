package ca.pelvirex.xml;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Util for building XML documents by pushing and popping elements onto a stack.
 *
 */
public class XMLBuilder {

  private static final Logger log = Logger.getLogger (XMLBuilder.class);

  /**
   * One factory is shared by every builder, and each constructor asks it for its own
   * DocumentBuilder.
   */
  private static DocumentBuilderFactory factory = DocumentBuilderFactory
      .newInstance ();

  private Document              doc;
  private Element               rootE;
  private Element               currE;

  /**
   * Create a new xml document to build
   *
   * @param rootName
   *          the root element of the document
   */
  public XMLBuilder(String rootName) {

    // Checked parser errors are wrapped so the constructor needs no throws clause.
    try {
      DocumentBuilder builder = factory.newDocumentBuilder ();
      doc = builder.newDocument ();
      rootE = doc.createElement (rootName);
      // The cursor starts at the root; push, pop and setElement move it.
      currE = rootE;
      doc.appendChild (rootE);
    } catch (Exception e) {
      throw new RuntimeException ("Error creating xml document", e);
    }
  }

  /**
   * Used when you are just creating simple key/value pairs
   *
   * @param name
   *          the name of the contained element
   * @param value
   *          the value to place in the contained element
   */
  public Element addTextElement(String name, String value) {

    Element e = null;
    // A null value adds nothing and returns null, so optional values can be passed unchecked.
    if (value != null) {
      e = doc.createElement (name);
      currE.appendChild (e);

      e.setTextContent (value);
    }

    return e;
  }

  public void setElement(Element toSet) {

    currE = toSet;
  }

  /**
   * Create a new element, and make it the current element
   *
   * @param name
   *          of the element to push
   * @return the element
   */
  public Element push(String name) {

    Element e = doc.createElement (name);
    currE.appendChild (e);
    currE = e;
    return currE;
  }

  /**
   * Sets an attribute on the current element
   *
   * @param name
   *          of the attribute
   * @param value
   *          of the attribute
   */
  public void setAttribute(String name, String value) {

    currE.setAttribute (name, value);
  }

  public Document getDocument() {

    return doc;
  }

  public Element getCurrentElement() {

    return currE;
  }

  /**
   * Go a level back to the current elements parent
   *
   * @return the current element
   */
  public Element pop() {

    // Call only below the root. The root's parent is the Document, so the cast would throw
    // ClassCastException.
    currE = (Element) currE.getParentNode ();
    return currE;
  }

  /**
   * Unlike push, this leaves the current element unchanged.
   */
  public Element add(String name) {

    Element e = doc.createElement (name);
    currE.appendChild (e);
    return e;
  }

  @Override
  public String toString() {

    return XMLUtil.toString (doc);
  }

  public String currentToString() {

    return XMLUtil.toString (currE);
  }

}
