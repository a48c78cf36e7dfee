/*
 * Builds Java source definitions from a sample XML document and writes one source file per
 * distinct element type. run first reads the command-line flags into fields. createDef then
 * recurses from the root element: attributes and text-only children become typed fields, and
 * structured children become nested class definitions collected in knownDefs. guessType infers
 * each field's type from the sample value, and javaNameFromXMLName turns dashed names into camel
 * case. After the walk, every collected definition is written to the output directory, optionally
 * as an interface plus an "Impl" class.
 */
package ca.pelvirex.xml;

import ca.pelvirex.java.annotations.xml.XMLNodeName;
import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.java.def.ClassDef;
import ca.pelvirex.java.def.FieldDef;
import ca.pelvirex.java.mapping.MapTo;
import ca.pelvirex.java.run.Application;
import ca.pelvirex.java.spec.argument.Argument;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.java.spec.argument.FileArgument;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Generate Java classes from XML.
 * 
 */
public class ClassMaker extends Application {

  static {
    Application.mainClass = ClassMaker.class;
  }

  public ClassMaker() {

    super("Generates classes from XML");
  }

  private FileArgument  xmlArg;

  private Argument      pkgArg;

  private FileArgument  outArg;

  private File          outDir;
  private String        pkg;

  private Argument      ifArg;
  private boolean       interfaces;

  private Argument      gettersArg;
  private Argument      settersArg;
  private boolean       getters;
  private boolean       setters;
  private Argument      noAnnotArg;
  private boolean       noAnnot = false;

  /**
   * Definitions in order of first appearance, root first. Class names are unique in this list, so
   * a repeated element type reuses one definition and gets the fields of every occurrence.
   */
  private final List<ClassDef>
      knownDefs = new ArrayList<ClassDef> ();
  private Argument      extendsArg;
  private Argument      implementsArg;
  private String        toExtend;
  private String        toImplement;

  protected void specifyArguments(ArgumentSpecification spec) {

    // The sample document named by --xml must already exist.
    xmlArg = (FileArgument) spec.specArg ("--xml",
        "File containing xml to create from",
        File.class);
    xmlArg.setMustExist ();

    pkgArg = spec.specArg ("--package",
        "Package to hold generated classes (default: not in package)");
    pkgArg.setIsOptional ();

    outArg = (FileArgument) spec.specArg ("--out",
        "Directory into which to generate source file",
        File.class);
    outArg.setMustBeDirectory ();
    outArg.createIfDoesntExist ();
    // Output goes to the current directory unless --out is given, and the directory is created if
    // it is missing.
    outArg.setInstanceValue (".");

    ifArg = spec.specArg ("--interfaces",
        "Generate interfaces and implementations (default: only implementations)");
    ifArg.setIsOptional ();

    gettersArg = spec.specArg ("--getters",
        "Generate getters (default: no getters, public fields)");
    gettersArg.setIsOptional ();

    settersArg = spec.specArg ("--setters",
        "Generate setters (default: no setters, public fields)");
    settersArg.setIsOptional ();

    noAnnotArg = spec.specArg ("--no-annotations",
        "Don't generate PelviRex XML annotations (XMLNodeType, etc)");
    noAnnotArg.setIsOptional ();

    extendsArg = spec.specArg ("--extends",
        "Have the generated class extend this class");
    extendsArg.setIsOptional ();

    implementsArg = spec.specArg ("--implements",
        "Have the generated class extend this class");
    implementsArg.setIsOptional ();
  }

  protected void run(ArgumentContext ctx) throws Throwable {

    Document doc = XMLUtil.loadDocument (xmlArg.getFileValue (ctx));

    outDir = outArg.getFileValue (ctx);

    // These flags, the package and the extends and implements values must be set before createDef
    // runs, because it copies them into each definition it creates.
    interfaces = ifArg.isProvided (ctx);
    getters = gettersArg.isProvided (ctx);
    setters = settersArg.isProvided (ctx);
    noAnnot = noAnnotArg.isProvided (ctx);
    pkg = pkgArg.getStringValue (ctx);

    if (extendsArg.isProvided (ctx)) {
      toExtend = extendsArg.getStringValue (ctx);
    }

    if (implementsArg.isProvided (ctx)) {
      toImplement = implementsArg.getStringValue (ctx);
    }

    if (interfaces && !getters && !setters) {
      log.warn ("Empty interfaces will be created as --getters or --setters are not specified.  Specify for more useful interfaces.");
    }

    Element e = doc.getDocumentElement ();
    createDef (e);

    outDir.mkdirs ();

    for (ClassDef curr : knownDefs) {
      // The interface is written under the plain name first; only afterwards is the class made to
      // implement it and renamed, so Order becomes OrderImpl implementing Order.
      if (interfaces) {
        curr.generateInterfaceSourceFile (outDir);
        curr.addImplement (curr.name);
        curr.name = curr.name + "Impl";
      }

      curr.generateClassSourceFile (outDir);
    }
  }

  /**
   * Element "order-item" becomes "orderItem" and then class name "OrderItem". A definition already
   * in knownDefs with that name is reused. The mapping annotation and the --implements interface
   * are added only on the first visit, while getters, setters and the superclass are set on every
   * visit.
   */
  private ClassDef createDef(Element e) {

    String nname = e.getNodeName ();
    String cname = javaNameFromXMLName (nname);
    cname = new Character (cname.charAt (0)).toString ().toUpperCase ()
        + cname.substring (1);

    ClassDef def = new ClassDef (pkg, cname);
    boolean known = false;
    for (ClassDef curr : knownDefs) {
      if (curr.name.equals (cname)) {
        def = curr;
        known = true;
      }
    }
    def.getters = getters;
    def.setters = setters;
    if (!known) {
      knownDefs.add (def);
    }
    // The mapping annotation records the element name whenever the class name differs from it, as
    // for element "order" and class Order.
    if (!known && !noAnnot && !nname.equals (cname)) {
      def.addAnnotation (MapTo.XMLMapTo.class.getName (), "@XMLMapTo(\"" + nname
          + "\")");
    }

    if (!known && toImplement != null) {
      def.addImplement (toImplement);
    }

    if (toExtend != null) {
      def.setExtend (toExtend);
    }

    // Setup the fields from the attributes
    NamedNodeMap attrs = e.getAttributes ();
    for (int i = 0; i < attrs.getLength (); i++) {
      Node curr = attrs.item (i);

      String val = curr.getNodeValue ();
      String name = javaNameFromXMLName (curr.getNodeName ());
      FieldDef fd = def.addField (name, guessType (def, val));

      if (!noAnnot) {
        fd.addAnnotation (XMLNodeType.class,
            "@XMLNodeType(XMLNodeType.ATTRIBUTE)");
      }
    }

    // Setup the fields from child elements
    List<Element> es = getChildElements (e);
    for (Element ce : es) {
      FieldDef fd;
      // Elements with children or attributes become their own class through recursion, and the
      // field's type is that class's full name; text-only and empty elements get a scalar type.
      if (hasChildElements (ce)
          || ce.getAttributes ().getLength () > 0) {
        ClassDef contained = createDef (ce);

        String name = javaNameFromXMLName (ce.getNodeName ());
        fd = def.addField (name, contained.getFullName ());
      }
      else {
        // Elements without a value are treated as boolean flags
        if (ce.getFirstChild () != null
            && ce.getFirstChild ().getNodeValue () != null) {
          String val = ce.getFirstChild ().getNodeValue ();
          fd = def.addField (
              javaNameFromXMLName (ce.getNodeName ()), guessType (def, val));
        }
        else {
          fd = def.addField (javaNameFromXMLName (ce.getNodeName ()),
              "boolean");
        }
      }

      // The node-name annotation is needed only when camel-casing changed the name, as when
      // "ship-date" became field shipDate.
      if (!noAnnot && !fd.name.equals (ce.getNodeName ())) {
        fd.addAnnotation (XMLNodeName.class,
            "@XMLNodeName(\"" + ce.getNodeName () + "\")");
      }
    }

    return def;
  }

  /**
   * Returns at the first element child; text, comment and other node kinds are skipped.
   */
  private boolean hasChildElements(Element ce) {

    NodeList ns = ce.getChildNodes ();
    for (int i = 0; i < ns.getLength (); i++) {
      Node curr = ns.item (i);

      if (curr instanceof Element) {
        return true;
      }
    }

    return false;
  }

  /**
   * Tries types from narrowest to broadest. "42" is int, and "4.2" or a number too large for int
   * such as 9999999999 is double. Next comes a date in the default SimpleDateFormat pattern, which
   * also adds the Date import to the definition. Then yes, no, true or false in any case is
   * boolean, and anything else is String.
   */
  private String guessType(ClassDef def, String val) {

    String type = "String";

    try {
      Integer.parseInt (val);
      type = "int";
    } catch (NumberFormatException pe) {
      try {
        Double.parseDouble (val);
        type = "double";
      } catch (NumberFormatException pee) {
        try {
          new SimpleDateFormat ().parse (val);
          type = "Date";
          def.addImport ("java.util.Date");
        } catch (ParseException e1) {
          String uv = val.toUpperCase ();

          if (uv.equals ("YES") ||
              uv.equals ("NO") ||
              uv.equals ("TRUE") ||
              uv.equals ("FALSE")) {

            type = "boolean";
          }
          else {
            type = "String";
          }
        }
      }
    }

    return type;
  }

  /**
   * Keeps only the direct children that are elements, in document order, so whitespace text
   * between elements is dropped.
   */
  private List<Element> getChildElements(Element e) {

    List<Element> results = new ArrayList<Element> ();
    NodeList ns = e.getChildNodes ();

    for (int i = 0; i < ns.getLength (); i++) {

      Node curr = ns.item (i);
      if (curr instanceof Element) {
        results.add ((Element) curr);
      }
    }

    return results;
  }

  /**
   * Each dash is removed and the character after it upper-cased, then the first character is
   * lower-cased: "Ship-To-Address" gives "ShipToAddress" and then "shipToAddress".
   */
  private String javaNameFromXMLName(String cname) {

    String ret = cname;

    // Pattern can change, so always re-searching
    int pos = ret.indexOf ("-");
    while (pos > -1) {
      // A trailing dash has no following character, so the loop stops and the dash stays: "total-"
      // is returned as "total-".
      if (pos + 1 >= ret.length ()) {
        break;
      }
      String rest = ret.substring (pos + 1);
      rest = new Character (rest.charAt (0)).toString ().toUpperCase ()
          + rest.substring (1);
      ret = ret.substring (0, pos) + rest;
      pos = ret.indexOf ("-");
    }

    ret = new Character (ret.charAt (0)).toString ().toLowerCase ()
        + ret.substring (1);

    return ret;
  }

}
