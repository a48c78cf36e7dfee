/*
 * Reads values from a DOM tree through slash-separated paths resolved from a fixed root element.
 * The root comes from a document, an element, or a file or stream loaded by XMLUtil, and every
 * lookup starts there. getNode walks one child element per path segment, taking the first match by
 * exact name, and a final segment starting with "@" selects an attribute. get, getElement and
 * getChildElementsOf build on that walk.
 */
package ca.pelvirex.xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Utility to pull elements and attributes from an xml document.
 * 
 */
public class XMLTool {

  private final Element rootE;

  public XMLTool(Document doc) {

    rootE = doc.getDocumentElement ();
  }

  public XMLTool(Element rootElem) {

    rootE = rootElem;
  }

  public XMLTool(File src) throws ParserConfigurationException, SAXException,
      IOException {

    Document doc = XMLUtil.loadDocument (src);

    rootE = doc.getDocumentElement ();
  }

  public XMLTool(InputStream in) throws Exception {

    Document doc = XMLUtil.loadDocument (in);
    rootE = doc.getDocumentElement ();
  }

  public Element getRootElement() {

    return rootE;
  }

  public Document getDocument() {

    return rootE.getOwnerDocument ();
  }

  public String get(String path) {

    Node node = getNode (path);
    if (node == null) {
      return null;
    }

    if (node instanceof Attr) {
      return ((Attr) node).getValue ();
    }

    if (node.getFirstChild () == null) {
      return null;
    }

    return node.getFirstChild ().getNodeValue ();
  }

  public Node getNode(String path) {

    return getNode (rootE, path);
  }

  private Node getNode(Node curr, String path) {

    // The final resting point !
    if (path.startsWith ("@")) {
      String attrName = path.substring (1);

      NamedNodeMap attrs = curr.getAttributes ();
      // Only elements carry an attribute map; for other nodes this is null, so the lookup ends
      // with null.
      if (attrs == null) {
        return null;
      }

      return attrs.getNamedItem (attrName);
    }

    // Otherwise, advance searching to the next element ...
    String currName = path;
    String restToFind = null;
    if (currName.contains ("/")) {
      int pos = currName.indexOf ("/");

      restToFind = currName.substring (pos + 1);
      currName = currName.substring (0, pos);
    }

    Element newParent = null;
    NodeList cn = curr.getChildNodes ();
    for (int i = 0; i < cn.getLength (); i++) {
      Node cc = cn.item (i);

      if (cc instanceof Element && cc.getNodeName ().equals (currName)) {
        newParent = (Element) cc;
        break;
      }
    }

    if (restToFind == null) {
      return newParent;
    }

    if (newParent != null) {
      return getNode (newParent, restToFind);
    }

    return null;
  }

  public Element getElement(String path) {

    Node node = getNode (path);
    if (node == null) {
      return null;
    }

    if (node instanceof Element) {
      return (Element) node;
    }

    return null;
  }

  public List<Element> getChildElementsOf(String path) {

    return getChildElementsOf (path, null);
  }

  /**
   * Unlike path lookup, the name filter ignores case, and a null name accepts every child element.
   * An unmatched path gives an empty list rather than null.
   */
  public List<Element> getChildElementsOf(String path, String named) {

    List<Element> results = new ArrayList<Element> ();
    Element p = getElement (path);
    if (p != null) {
      NodeList cns = p.getChildNodes ();

      for (int i = 0; i < cns.getLength (); i++) {
        Node curr = cns.item (i);
        if (curr.getNodeType () == Node.ELEMENT_NODE &&
            (named == null || curr.getNodeName ().equalsIgnoreCase (named))) {
          results.add ((Element) curr);
        }
      }

      return results;
    }

    return results;
  }

}
