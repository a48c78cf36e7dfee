package ca.pelvirex.xml;

/**
 * Exceptions that arise from errors in XML parsing and handling
 * 
 */
public class XMLException extends Exception {

  /**
   * Carries only a message; no cause is attached.
   */
  public XMLException(String msg) {

    super (msg);
  }

}
