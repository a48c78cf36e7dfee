/*
 * Renders an object through an XSL stylesheet that is loaded as a resource by name. getResults
 * serializes the object to XML under a root element named "result" and may wrap it in an element
 * named after the template. It adds default "user" and "render" parameters, then returns the
 * trimmed output. toString and all of the reader methods go through getResults, so the transform
 * runs again on every call.
 */
package ca.pelvirex.xml.xsl;

import ca.pelvirex.java.io.ResultReader;
import ca.pelvirex.java.mime.MimeType;
import ca.pelvirex.pkg.jar.resources.ResourceManager;
import ca.pelvirex.security.Security;
import ca.pelvirex.xml.io.ClassTransformer;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class XSLObjectProcessor {
    private static final Logger log = Logger.getLogger(XSLObjectProcessor.class);

    private final Object toProcess;
    private final String processWith;
    private Map<String, Object> params = new HashMap<String, Object>();
    private String template;

    public XSLObjectProcessor(Object toProcess, String processWith) {
	this.toProcess = toProcess;
	this.processWith = processWith;
    }
    
    public XSLObjectProcessor(Object toProcess, String xslFileName, String templateName) {
	this(toProcess, xslFileName, templateName, null);
    }
    public XSLObjectProcessor(Object toProcess, String xslFileName, String templateName, Map<String, Object> params) {
	this(toProcess, xslFileName);
	this.template = templateName;
	if (params != null) {
	    // The caller's map is stored rather than copied, so entries added later, including the
	    // defaults set in getResults, appear in that map too.
	    this.params = params;
	}
    }
    
    public void addTransformParameter(String name, Object value) {
	this.params.put(name, value);
    }

    public String getResults() {
	try {
	    XSL xsl = XSL.getXSL(ResourceManager.getResource(processWith));
	    ClassTransformer xform = new ClassTransformer(toProcess);
	    xform.setElementName("result");
	    String xml = xform.toString(true);
	    if (log.isDebugEnabled()) {
		log.debug("Input to " + xsl.getSourceKey() + "\n" + xml); 
	    }
	    StringWriter strOut = new StringWriter();
	    
	    // provide current user
	    if (!params.containsKey("user")) {
		// Added only when absent, so a caller-supplied "user" takes precedence; once added, it
		// stays in params for later calls.
		params.put("user", Security.currentUser());
	    }
	    // also provide a RenderControl instance, if that class is available
	    if (!params.containsKey("render")) {
		try {
		    // Only ClassNotFoundException is ignored; any other reflection failure reaches the
		    // outer catch and becomes a RuntimeException.
		    params.put("render", Class.forName("xsl.RenderControl").getConstructor().newInstance()); 
		} catch (ClassNotFoundException e) {
		    // don't have xsl.RenderControl available
		}
	    }
	    
	    if (template != null) {
		// With the template "page", the input becomes "<page>\n<result>…</result>\n</page>\n", so
		// the stylesheet sees the template name as the root element.
		xml = "<" + template + ">\n" + xml + "\n</" + template + ">\n";
	    }
	    xsl.supressXMLHeader();
	    xsl.transform(new StringReader(xml), params, strOut);
	    String outStr = strOut.toString().trim();
	    if (log.isDebugEnabled()) {
		log.debug("Output from xsl:\n" + outStr); 
	    }
	    return outStr;
	} catch (Exception e) {
	    // Every failure, including a missing stylesheet resource, is rethrown unchecked with the
	    // stylesheet name attached.
	    throw new RuntimeException("Error transforming with: " + this.processWith, e);
	}
    }
    
    public ResultReader getResultsAsReader() {
	// The result is labelled as text/html by default, with no suggested name.
	return getResultsAsReader(MimeType.TEXT_HTML);
    }
    
    public ResultReader getResultsAsReader(MimeType mime) {
	return getResultsAsReader(mime, null);
    }
    
    public ResultReader getResultsAsReader(MimeType mime, String suggestedName) {
	String asStr = getResults();
	return new ResultReader(new StringReader(asStr), mime, suggestedName);
    }
    
    public String toString() {
	return getResults();
    }
}
