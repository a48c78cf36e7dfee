/*
 * Builds, parses, writes and prints W3C DOM documents through one shared parser factory and one
 * shared transformer factory. Loading and saving each have a File form that opens and closes the
 * stream and a stream form that leaves the stream to the caller. Every write goes through write,
 * which indents by two spaces and keeps the XML declaration only when saving, not when printing to
 * a string.
 */
package ca.pelvirex.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Creating, loading, saving and printing of DOM documents.
 *
 */
public class XMLUtil {

  /**
   * Shared by every call; each call still asks it for a new DocumentBuilder, so no builder is
   * reused.
   */
  private static DocumentBuilderFactory factory = DocumentBuilderFactory
      .newInstance ();

  /**
   * Shared the same way; write asks it for a new Transformer each time.
   */
  private static TransformerFactory transformerFactory = TransformerFactory
      .newInstance ();

  public static Document newDocument() {

    try {
      // The checked configuration exception is rethrown unchecked, so callers need no try block.
      return factory.newDocumentBuilder ().newDocument ();
    } catch (ParserConfigurationException e) {
      throw new RuntimeException ("Error creating xml document", e);
    }
  }

  /**
   * The stream is closed in finally, so it is released even when parsing throws.
   */
  public static Document loadDocument(File src)
      throws ParserConfigurationException, SAXException, IOException {

    InputStream in = new FileInputStream (src);
    try {
      return loadDocument (in);
    } finally {
      in.close ();
    }
  }

  /**
   * The stream is left open; closing it is the caller's job.
   */
  public static Document loadDocument(InputStream in)
      throws ParserConfigurationException, SAXException, IOException {

    return factory.newDocumentBuilder ().parse (in);
  }

  /**
   * The file stream is closed in finally even if the transform fails.
   */
  public static void saveDocument(Document doc, File dest) throws IOException,
      TransformerException {

    OutputStream out = new FileOutputStream (dest);
    try {
      saveDocument (doc, out);
    } finally {
      out.close ();
    }
  }

  /**
   * Output keeps the XML declaration; the stream is flushed but not closed.
   */
  public static void saveDocument(Document doc, OutputStream out)
      throws IOException, TransformerException {

    write (doc, new StreamResult (out), false);
    out.flush ();
  }

  /**
   * Transformer failures come back as RuntimeException, and the text has no XML declaration,
   * unlike saveDocument.
   */
  public static String toString(Node node) {

    StringWriter out = new StringWriter ();
    try {
      write (node, new StreamResult (out), true);
    } catch (TransformerException e) {
      throw new RuntimeException ("Error printing xml", e);
    }
    return out.toString ();
  }

  public static String documentToString(Document doc) {

    return toString (doc);
  }

  public static String elementToString(Element elem) {

    return toString (elem);
  }

  /**
   * Finds a node by a path such as "a/b" or "a/@attr", as XMLTool does.
   */
  public static Node getNodeByPath(Element from, String path) {

    // A new XMLTool is built around from on each call.
    return new XMLTool (from).getNode (path);
  }

  private static void write(Node node, Result result, boolean omitDeclaration)
      throws TransformerException {

    // A new Transformer per call, so output properties set here never carry over to another call.
    Transformer transformer = transformerFactory.newTransformer ();
    transformer.setOutputProperty (OutputKeys.ENCODING, "utf-8");
    transformer.setOutputProperty (OutputKeys.INDENT, "yes");
    // OutputKeys has no standard key for indent width, so this namespaced property asks for two
    // spaces per level; INDENT yes alone does not fix the width.
    transformer.setOutputProperty ("{http://xml.apache.org/xslt}indent-amount", "2");
    transformer.setOutputProperty (OutputKeys.OMIT_XML_DECLARATION,
        omitDeclaration ? "yes" : "no");
    // A Document writes the whole tree, while an Element writes only that element and what it
    // contains.
    transformer.transform (new DOMSource (node), result);
  }
}
