/*
 * Builds a small DOM document by hand with an attribute, a comment, element text and a CDATA
 * section, then prints it. It hands the document to a ClassTransformer and prints the document
 * that comes back. Finally it prints the string form of a transformer built from that second
 * document, so the three printouts can be compared by eye.
 */
package test.ca.pelvirex.xml;

import ca.pelvirex.xml.XMLUtil;
import ca.pelvirex.xml.io.ClassTransformer;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PassthruXMLTester {
	
	public static void main(String[] args) {
		Document doc = XMLUtil.newDocument();
		// root
		Element rootE = doc.createElement("root");
		doc.appendChild(rootE);
		
		//root-attr
		rootE.setAttribute("root-attr", "true");
		
		// cmt
		Comment cmt = doc.createComment("this is a comment");
		rootE.appendChild(cmt);
		
		// child elem
		Element childE = doc.createElement("child-one");
		rootE.appendChild(childE);
		
		//child-attr
		childE.setAttribute("child-attr", "yep");
		
		// child text
		childE.setTextContent("this is element text");
		
		// child elem
		childE = doc.createElement("child-two");
		rootE.appendChild(childE);
		
		// cdata section
		CDATASection cdata = doc.createCDATASection("this is cdata string");
		childE.appendChild(cdata);
		
		// Printing the source first gives a baseline for the two later printouts.
		System.out.println("Marshalling from:\n"+XMLUtil.documentToString(doc));
		final Document passDoc = new ClassTransformer().from(doc);
		System.out.println("Created: \n"+XMLUtil.documentToString(passDoc));
		
		final String fromDoc = new ClassTransformer(passDoc).toString();
		System.out.println("From doc:\n"+fromDoc);
	}
}
