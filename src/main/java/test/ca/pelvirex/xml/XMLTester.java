/*
 * Runs as an Application with no arguments. It builds a root element with one test child that
 * carries an attribute, then saves the document to standard out.
 */
package test.ca.pelvirex.xml;

import ca.pelvirex.java.run.Application;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.xml.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLTester extends Application {
	
	static { mainClass = XMLTester.class; }
	
	public XMLTester() {
		super("Tests xml document saving");
	}

	@Override
	protected void specifyArguments(ArgumentSpecification spec) {
		// no arguments
	}

	@Override
	protected void run(ArgumentContext ctx) throws Throwable {
		final Document doc = XMLUtil.newDocument();
		
		final Element rootElem = doc.createElement("root");
		Element curr = doc.createElement("test");
		rootElem.appendChild(curr);
		
		doc.appendChild(rootElem);
		
		// Setting the attribute after the tree is attached still shows in the output, because DOM
		// nodes are changed in place.
		curr.setAttribute("attr", "val");
		XMLUtil.saveDocument(doc, System.out);
	}
}
