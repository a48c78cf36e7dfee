package ca.pelvirex.xml.xsl;

import ca.pelvirex.java.cache.CacheManager;
import ca.pelvirex.java.file.FileMonitor;
import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.xml.DOMGenerator;
import ca.pelvirex.xml.XMLUtil;
import ca.pelvirex.xml.io.ClassTransformer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringBufferInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * This is a quick and dirty wrapper of XML Stylesheet.
 */
public class XSL implements ErrorListener {
	
	/** The date format used when converting the current time to a string */
	private static final String DEFAULT_NOW_PATTERN = "hh:mma MM dd yyyy";

	/** The standard header to use when generating new stylesheets.*/
	public static final String STYLE_HEADER = "<xsl:stylesheet\n" +
			"  xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"\n" +
			"  version=\"1.0\"\n" +
			"  xmlns:java=\"http://xml.apache.org/xslt/java\"\n" +
			"  exclude-result-prefixes=\"java\"\n>\n";

	/** The standard footer to place within a stylesheet */
	public static final String STYLE_FOOTER = "</xsl:stylesheet>";

	/**
	 * Facilitates in monitoring for stylesheet changes.
	 */
	public static class KnownReloader implements Listener {
		/** The files we're monitoring */
		private final List<File> monitoring = new ArrayList<File>();

		/**
		 * On any event (monitored file changed) force the XSL instance to reload.
		 * 
		 * @param notifier The element generating the event.
		 * @param event The event generated.
		 */
		public boolean onEvent(Object notifier, Event event) {
			File src = null;
			// Both kinds of event reduce to a changed file; any other event is ignored.
			if (event instanceof StyleSheetReloadEvent) {
				src = ((StyleSheetReloadEvent) event).file;
			} else if (event instanceof FileMonitor.FileChangeEvent) {
				FileMonitor.FileChangeEvent evt = (FileMonitor.FileChangeEvent) event;
				src = evt.changed;
			}

			// True is returned whether or not a file was found in the event.
			if (src != null) {
				// Iterates over a copy of the keys because reload() can add include files to
				// knownByFile through putIfAbsent, and changing the map while iterating its live
				// key set would throw ConcurrentModificationException.
				for (File known : new ArrayList<File>(knownByFile.keySet())) {
					XSL knownSheet = knownByFile.get(known);
					if (knownSheet != null) {
						try {
							if (known.equals(src)) {
								log.info("reloading " + knownSheet.sourceURL + " as it has changed.");
								knownSheet.reload();
							} else if (knownSheet.monitors.contains(src)) {
								log.info("reloading: " + knownSheet.sourceURL + " as include has changed: " + src);
								knownSheet.reload();
							}
						} catch (TransformerException e) {
							log.warn("Error reloading: " + knownSheet.getSourceKey(), e);
						}
					}
				}
				
				return true;
			} else {
				return true;
			}
		}

		/**
		 * Add a file to monitor for changes.
		 * 
		 * @param sourceFile The file to monitor.
		 */
		public void monitor(final File sourceFile) {
			// Keeps one FileMonitor per file, however many sheets use it.
			if (this.monitoring.contains(sourceFile)) return;
			FileMonitor.createFor(this, sourceFile);
			this.monitoring.add(sourceFile);
		}
		
		@Override
		public String toString() {
			String msg = "Known monitor is monitoring: ";
			if (monitoring.isEmpty()) {
				msg += " no files";
			} else {
				for (File curr : this.monitoring) {
					msg += "\n\t" + curr.getAbsolutePath();
				}
			}
			return msg;
		}
	}
	
	/**
	 * When an exception occurs, generally the cause has more information that's
	 * useful.  This class holds the nested exception and any location the main
	 * exception specified as containing the error.
	 */
	public class LocatedExceptionBundle {
		/** The line number, if present. */
		String location;
		/** The last nested exception */
		Throwable e;
		
		/**
		 * Construct a new located exception bundle.
		 * 
		 * @param t The exception.
		 * @param location The associated location.
		 */
		public LocatedExceptionBundle(final Throwable t, final String location) {
			super();
			this.location = location;
			this.e = t;
		}

		/**
		 * @return The most nested error and the associated location, if any.
		 */
		public String toString() {
			// The location reads "unknown" when none was found along the chain.
			return e.getMessage() + ": " + (location == null ? "unknown" : location);
		}
	}

	/**
	 * A convenience class used when a style sheet requires reloading.
	 */
	public static class StyleSheetReloadEvent extends Event {
		/** The file within the event was changed. */
		public File file;
		
		/**
		 * Create a reload event for the given sourcefile.
		 * 
		 * @param srcFile The sourcefile that was reloaded.
		 */
		public StyleSheetReloadEvent(File srcFile) {
			super("Reloaded: " + srcFile);
			this.file = srcFile;
		}
	}

	/** If monitored files are found to have changed,
	 * the stylesheets using them are automatically reloaded. */
	private static KnownReloader knownReloader = new KnownReloader();

	/** A place to look up files when translating url's */
	private static URIResolver resolver;

	/**
	 * Tell the XSL factory where to resolve urls.
	 * 
	 * @param useResolver The place to resolve urls.
	 */
	public static void setURIResolver(URIResolver useResolver) {
		resolver = useResolver;
	}

	/** The standard XML transformer factory. */
	private static TransformerFactory factory = TransformerFactory.newInstance();

	/** Constructing these objects from files can be expensive --
	 * keep ones we've constructed from file handy. */
	private static Map<File, XSL> knownByFile = new HashMap<File, XSL>();

	/**
	 * The transformer template.
	 * @see javax.xml.transform.Templates
	 */
	private Templates templates;

	/**
	 * The transformer.
	 * @see javax.xml.transform.Transformer
	 */
	private Transformer transformer;

	/** The logger. */
	private static final Logger log = Logger.getLogger(XSL.class);

	/** A list of errors which occurred while applying a stylesheet. */
	private final List<Exception> errors = new ArrayList<Exception>();

	/** A list of fatal errors which occured while applying a stylesheet. */
	private final List<Exception> fatals = new ArrayList<Exception>();

	/** A list of warnings that occured while applying a stylesheet. */
	private final List<Exception> warnings = new ArrayList<Exception>();

	/** The source stylesheet's URL. */
	private URL sourceURL;

	/** The source where this was loaded from. */
	private Source source;

	/** A value that somehow uniquely identifies this XSL in the system. */
	private Object sourceKey;

	/** A list of verified templates (those in this file, or assured to exist in a separate file within the system). */
	private final List<String> verifiedTemplates = new ArrayList<String>();

	/** Included stylesheets by include reference. */
	private final Map<String, XSL> xslByInclude = new HashMap<String, XSL>();

	/** Listeners notified when the stylesheet is reloaded. */
	private final List<Listener> listeners = new Vector<Listener>();

	/** A list of templates this might contain via include. */
	private final List<String> includedTemplates = new ArrayList<String>();

	/** A list of parameters contained within us. */
	private List<String> verifiedParameters = null;

	/** An additional set of monitor files. */
	transient private final List<File> monitors = new ArrayList<File>();

	/** Reload state flag. */
	private transient boolean alreadyReloaded = false;

	/** Used so as to prevent notifying listeners on initial load. */
	private transient boolean firstLoad = true;

	/** Private constructor.  Don't use.
	 * 
	 * @param xslFile The place to load the stylesheet from.
	 * @param listener The listener to notify upon stylesheet reloads.
	 * @throws TransformerException
	 */
	private XSL(File xslFile, Listener listener) throws TransformerException {
		try {
			this.sourceURL = xslFile.toURI().toURL();
		} catch (MalformedURLException e) {
			throw new TransformerException("Bad url from file: " + xslFile.getAbsolutePath(), e);
		}

		knownReloader.monitor(xslFile);
		// The source key is set before reload() because include resolution inside reload() uses
		// getSourceKey() as the base location.
		this.sourceKey = xslFile.getAbsolutePath();
		if (listener != null) listeners.add(listener);
		reload();
	}
	
	/** Construct a new instance based on the given file, default resolver.
	 * 
	 * @param srcFile The place to load the sheet from.
	 */
	public XSL(File srcFile) throws TransformerException {
		this(srcFile, null);
	}

	/** Construct a new instance based on the given url, default resolver.
	 * 
	 * @param source The url to load the sheet from.
	 */
	public XSL(URL source) throws TransformerException {
		this(source, (Listener) null);
	}

	/** Construct a new instance based on the given url, with listener.
	 * 
	 * @param source the url to load the stylesheet from.
	 * @param listener The listener to notify upon stylesheet reloads.
	 */
	public XSL(URL source, Listener listener) throws TransformerException {
		if (listener != null) listeners.add(listener);
		this.sourceURL = source;
		// A URL whose path is an existing local file is keyed by its absolute path and monitored
		// for changes. Any other URL is keyed by its string form and is not monitored.
		File srcAsFile = new File(source.getPath());
		if (srcAsFile.exists()) {
			this.sourceKey = srcAsFile.getAbsolutePath();
		} else {
			// assume this is a remote resource
			this.sourceKey = "" + source;
		}
		
		File sourceFile = getSourceFile();
		if (sourceFile != null) knownReloader.monitor(sourceFile);
		reload();
	}
	
	/**
	 * Construct a new instance from the given source and its url.
	 * 
	 * @param source The source to load the sheet from.
	 * @param sourceURL The url the source comes from.
	 */
	public XSL(Source source, URL sourceURL) throws TransformerException {
		this.source = source;
		this.sourceURL = sourceURL;
		source.setSystemId("" + sourceURL);
		
		// Same keying rule as the URL constructor; the system id lets the processor resolve
		// relative references.
		File srcAsFile = new File(sourceURL.getPath());
		if (srcAsFile.exists()) {
			sourceKey = srcAsFile.getAbsolutePath();
		} else {
			// assume this is a remote resource
			sourceKey = "" + sourceURL;
			source.setSystemId("" + sourceURL);
		}

		
		File sourceFile = getSourceFile();
		if (sourceFile != null) knownReloader.monitor(sourceFile);
		reload();		
	}

	/** Construct a new instance, with given sourcekey.
	 * 
	 * @param source The source to load the sheet from.
	 * @param sourceKey The key to use for this xsl.
	 */
	public XSL(Source source, Object sourceKey) throws TransformerException {
		this.source = source;
		// There is no URL here, so there is no file monitoring and no reload events. Template and
		// parameter checks answer true without looking.
		this.sourceKey = "" + sourceKey;
		source.setSystemId("" + sourceKey);
		reload();
	}

	/**
	 * Recurse up the nested exceptions and dump stack traces.
	 * 
	 * @param cause The exception to analyze.
	 */
	public static void recursiveDump(Throwable cause) {
		// Logs each level of the chain. The walk stops at exceptions other than these three kinds,
		// or when no nested exception is left.
		if (cause == null) return;
		Throwable t = null;
		log.error("Cause",cause);
		if (cause instanceof TransformerConfigurationException) {
			t = cause.getCause();
			if (t == null) t = ((TransformerConfigurationException) cause).getException();
		} else if (cause instanceof SAXParseException) {
			t = cause.getCause();
			if (t == null) t = ((SAXParseException) cause).getException();
			
		} else if (cause instanceof RuntimeException) {
			// runtime exceptions have cause attribute
			t = cause.getCause();
		}
		if (t != null) recursiveDump(t);
	}

	/**
	 * Get an instance of XSL based on a url.
	 * 
	 * @param xslURL The url source.
	 * @return A transformer.
	 * @throws IOException
	 * @throws TransformerException
	 */
	public static XSL getXSL(URL xslURL)
			throws IOException, TransformerException {
		// Local files go through the file cache and its change monitoring; everything else goes
		// through the URL cache.
		File asFile = new File(xslURL.getFile());
		if (asFile.exists()) {
			return getXSL(asFile);
		} else {
			return getXSL(xslURL, (Listener) null);
		}
	}

	/**
	 * Create a transformer based on an XSL file.
	 * 
	 * @param xslFile The XSL file to use.
	 * @return An XSL instance.
	 * @throws FileNotFoundException
	 * @throws TransformerException
	 */
	public static XSL getXSL(final String xslFile)
	throws FileNotFoundException, TransformerException {
		return getXSL(new File(xslFile));
	}

	/**
	 * Create a transformer based on an XSL file.
	 * 
	 * @param xslFile The XSL file to use.
	 * @return An XSL instance.
	 * @throws FileNotFoundException
	 * @throws TransformerException
	 */
	public static XSL getXSL(final File xslFile)
	throws FileNotFoundException, TransformerException {
		return getXSL(xslFile, (Listener) null);
	}

	/**
	 * Create a transformer based on an XSL file.
	 * 
	 * @param xslFile The XSL file to use.
	 * @return An XSL instance.
	 * @throws FileNotFoundException
	 * @throws TransformerException
	 */
	public static XSL getXSL(final File xslFile, Listener listener)
	throws FileNotFoundException, TransformerException {
		if (xslFile.isDirectory()) {
			throw new FileNotFoundException("The specified XSL file: " + xslFile.getAbsolutePath() + " is a directory.");
		}else if (!xslFile.exists()) {
			throw new FileNotFoundException("Could not find template file: " + xslFile.getAbsolutePath());
		}
		
		// As with the URL cache, a listener passed when a cached instance is returned is not
		// attached.
		XSL result = knownByFile.get(xslFile);
		// The source key check matters because include entries map a file to the including sheet.
		// Without it, getXSL on an include file would return the parent sheet instead of building
		// one for the include.
		if (result == null || !xslFile.getAbsolutePath().equals(result.getSourceKey())) {
			log.info("Creating template from: " + xslFile.getAbsolutePath());
			if (listener == null) {
				log.info("Not informing of events");
				result = new XSL(xslFile);
			} else {
				log.info("Will inform of events");
				result = new XSL(xslFile, listener);
			}
			knownByFile.put(xslFile, result);
		}
		return result;
	}

	/**
	 * Produce indented output.
	 */
	public void indent() {
		try {
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		} catch (NullPointerException e) {
			log.error("Error in stylesheet:" +
					sourceURL + ". See log.");
			System.exit(-1);
		}
	}

	/**
	 * @return A means of identifying this XSL instance -- often the file it was
	 * loaded from.
	 */
	public Object getSourceKey() {
		return sourceKey;
	}

	/**
	 * Apply the stylesheet to an input, writing data to the given output.
	 * 
	 * @param xml The input to transform.
	 * @param dest Where to write the transformed data.
	 * @throws TransformerException
	 * @throws IOException
	 */
	public void transform(final InputStream xml, final OutputStream dest)
	throws TransformerException, IOException {
		// The output stream is flushed but left open; the caller owns it.
		transform(new StreamSource(xml), null, new StreamResult(dest));
		dest.flush();
	}

	/**
	 * Apply the stylesheet to an input, writing data to the given output.
	 * The given parameters are passed to the stylesheet.
	 * 
	 * @param xml The input to transform.
	 * @param params A Map of keys and values to pass to the stylesheet.
	 * @param dest Where to write the transformed data.
	 * @throws TransformerException
	 * @throws IOException
	 */
	public void transform(final InputStream xml,
			final Map<String, Object> params,
			final OutputStream dest) throws TransformerException, IOException {
		transform(new StreamSource(xml), params, new StreamResult(dest));
		dest.flush();
	}

	/**
	 * Apply the stylesheet to an input, writing data to the given output.
	 * 
	 * @param xml The input to transform.
	 * @param dest Where to write the transformed data.
	 * @throws TransformerException
	 * @throws IOException
	 */
	public void transform(final Reader xml, final OutputStream dest)
	throws TransformerException, IOException {
		transform(new StreamSource(xml), null, new StreamResult(dest));
		dest.flush();
	}

	/**
	 * Apply the stylesheet to an input, writing data to the given output.
	 * The provided parameters are passed to the stylesheet.
	 * 
	 * @param xml The input to transform.
	 * @param params A Map of keys and values to pass to the stylesheet.
	 * @param dest Where to write the transformed data.
	 * @throws TransformerException
	 * @throws IOException
	 */
	public void transform(final Reader xml, final Map<String, Object> params,
			final OutputStream dest) throws TransformerException, IOException {
		transform(new StreamSource(xml), params, new StreamResult(dest));
		dest.flush();
	}

	/**
	 * Apply the stylesheet to an input, writing data to the given output.
	 * The provided parameters are passed to the stylesheet.
	 * 
	 * @param xml The input to transform.
	 * @param params A Map of keys and values to pass to the stylesheet.
	 * @param dest Where to write the transformed data.
	 * @throws TransformerException
	 * @throws IOException
	 */
	public void transform(final Reader xml, final Map<String, Object> params,
			final Writer dest) throws TransformerException, IOException {
		try {
			transform(new StreamSource(xml), params, new StreamResult(dest));
			dest.flush();
		} catch (NullPointerException e) {
			// The parameter names are only logged to help diagnosis; the exception is always
			// rethrown.
			if (params == null) throw e;
			String paramStr = "";
			for (Iterator<String> i = params.keySet().iterator(); i.hasNext();) {
				paramStr += "\n" + i.next();
			}
			log.warn("Hmm, params declared in stylesheet? params: " +
					paramStr);
			throw e;
		}
	}

	/**
	 * Apply the stylesheet to an input, returning the result as a document.
	 * The provided parameters are passed to the stylesheet.
	 * 
	 * @param xml The input to transform.
	 * @param params A Map of keys and values to pass to the stylesheet.
	 * @return The transformed document.
	 * @throws TransformerException
	 */
	public Document transformToDocument(final Source xml,
			final Map<String, Object> params) throws TransformerException {
		Document doc = XMLUtil.newDocument();
		transform(xml, params, new DOMResult(doc));
		return doc;
	}

	/**
	 * Apply the stylesheet to an input, returning the result as a document.
	 * The given parameters are passed to the stylesheet.
	 * 
	 * @param xml The input to transform.
	 * @param params A Map of keys and values to pass to the stylesheet.
	 * @return The transformed document.
	 * @throws TransformerException
	 */
	public Document transformToDocument(final Reader xml,
			final Map<String, Object> params) throws TransformerException {
		return transformToDocument(new StreamSource(xml), params);
	}

	/**
	 * Apply the stylesheet to an input, writing data to the given output.
	 * 
	 * @param src The input to transform.
	 * @param params A Map of keys and values to pass to the stylesheet.
	 * @param dest Where to write the transformed data.
	 * @throws TransformerException
	 */
	public void transform(final Source src, final Map<String, Object> params,
			final Result dest) throws TransformerException {
		// The transformer and the error lists are shared by every call on this instance.
		// Parameters from the previous call are cleared first, and calls on one instance must not
		// overlap.
		transformer.clearParameters();
		if (params != null && !params.isEmpty()) {
			for (Iterator<String> i = params.keySet().iterator(); i.hasNext();) {
				final String key = i.next();
				try {
					// A failure on one key is logged and the remaining parameters are still set.
					transformer.setParameter(key, params.get(key));
				} catch (NullPointerException e) {
					log.warn("!! Expected a parameter named: " +
							key + " within the stylesheet!");
				}
			}
		}
		this.errors.clear();
		this.warnings.clear();
		this.fatals.clear();
		transformer.setErrorListener(this);
		try {
			transformer.transform(src, dest);
		} catch (TransformerException e) {
			log.error("Error transforming from: " + sourceURL,e);
			// When the error listener has already recorded errors or fatals, the exception is
			// dropped here and assertErrors throws one combined exception listing all of them. It
			// is rethrown only when nothing was recorded.
			if (this.errors.isEmpty() && this.fatals.isEmpty()) throw e;
		}
		this.alreadyReloaded = false;
		assertErrors();
	}

	/**
	 * Retrieve the output properties defined within the stylesheet.
	 * 
	 * @return The output properties defined.
	 */
	public Properties getOutputProperties() {
		// Returns null when no transformer has been created.
		if (transformer == null) return null;
		return transformer.getOutputProperties();
	}

	/**
	 * Write the given exceptions to the log along with some context.
	 * 
	 * @param string The message to write with the exception.
	 * @param errs The exceptions to write.
	 */
	private void dumpErrors(String string, List<Exception> errs) {
		if (!errs.isEmpty()) {
			String msg = "";
			for (Iterator<Exception> i = errs.iterator(); i.hasNext();) {
				msg += "\n  " + i.next();
			}
			log.warn("The following " + string + " occured"+msg);
		}
	}

	/**
	 * Apply the stylesheet to an input using a Reader and a Writer.
	 * 
	 * @param xml An input reader
	 * @param out The destination writer.
	 * @throws TransformerException
	 */
	public void transform(final Reader xml, final Writer out)
	throws TransformerException {
		// Unlike the stream variants, this one does not flush the writer.
		transform(new StreamSource(xml), null, new StreamResult(out));
	}

	/**
	 * Transform the provided XML using all stylesheets within a given directory.
	 * 
	 * @param xslDir The directory containing XSL files to process the XML
	 *   through.
	 * @param xml The XML to process.
	 * @param outputDir The directory.
	 * @throws IOException
	 * @throws TransformerException
	 */
	public static void transformDir(final File xslDir,
			final String xml,
			final File outputDir)
	throws IOException, TransformerException {
		if (log.isDebugEnabled()) log.debug("Input XML:\n" + xml);

		// listFiles returns null unless xslDir is an existing directory, so it must be one.
		File xslFiles[] = xslDir.listFiles();
		for (int i = 0; i < xslFiles.length; i++) {
			File curr = xslFiles[i];
			if (curr.getName().toLowerCase().endsWith(".xsl")) {
				// Drops the ".xsl" extension to name the output, e.g. "report.html.xsl" becomes
				// "report.html" in outputDir.
				String fileName = curr.getName().substring(0,
						curr.getName().length() - 4);
				Writer fileOut = new FileWriter(new File(outputDir, fileName));
				XSL xsl = getXSL(curr);
				StringReader xmlR = new StringReader(xml);
				// In debug mode the whole output is buffered so it can be logged before being
				// copied to the file.
				if (log.isDebugEnabled()) {
					StringWriter buffOut = new StringWriter();
					xsl.transform(xmlR, buffOut);
					String outStr = buffOut.toString();
					log.debug("Transformed to:\n" + outStr);
					Reader strIn = new StringReader(outStr);
					char buff[] = new char[1024];
					
					for(int read=strIn.read(buff); read>0; read = strIn.read(buff)) {
						fileOut.write(buff, 0, read);
					}
					fileOut.flush();
					strIn.close();
				} else {
					xsl.transform(xmlR, fileOut);
				}
				fileOut.close();
				xmlR.close();
				xmlR = null;
				log.info("Generated with: " +
						curr.getAbsolutePath() + " as " + fileName);
			}
		}
	}

	/**
	 * Cause the transformation to produce output xml without a header.
	 */
	public void supressXMLHeader() {
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
	}

	/**
	 * Called when a minor error occurs.
	 */
	public void error(TransformerException exception) throws TransformerException {
		// Errors are recorded, not rethrown, so processing goes on as far as the processor allows.
		// assertErrors throws them afterwards.
		this.errors.add(exception);
		exception.printStackTrace();
	}

	/**
	 * Called when a non-recoverable error occurs.
	 */
	public void fatalError(TransformerException exception) throws TransformerException {
		this.fatals.add(exception);
		exception.printStackTrace();
	}

	/**
	 * Called when a warning occurs.
	 */
	public void warning(TransformerException exception) throws TransformerException {
		// Warnings are only collected. They appear in the message of an exception raised for
		// errors or fatals.
		this.warnings.add(exception);
	}

	/**
	 * Reloads the stylesheet from its source.
	 * 
	 * @throws TransformerException
	 */
	public void reload() throws TransformerException {
		log.info("Reloading: " + sourceURL);

		// The factory is static, so errors from newTemplates go to whichever instance called
		// reload last. Reloads of different instances must not run at the same time.
		this.factory.setErrorListener(this);
		if (resolver != null) {
			this.factory.setURIResolver(resolver);
		}
		this.errors.clear();
		this.warnings.clear();
		this.fatals.clear();

		try {
			if (this.sourceURL != null) {
				// A fresh stream is opened on every reload because the finally block closes it.
				// Without a URL, the Source given to the constructor is reused as is. For a
				// StreamSource, its stream is closed after the first load.
				this.source = new StreamSource(sourceURL.openStream(), sourceURL.toString());
			}
			
			templates = factory.newTemplates(source);
			// Compile errors reported through the listener do not always make newTemplates throw.
			// They are checked here before a transformer is created from the templates.
			assertErrors();
			transformer = templates.newTransformer();
		} catch (TransformerConfigurationException e) {
			recursiveDump(e);
			throw e;
		} catch (IOException e) {
			throw new TransformerException("Error loading template from: " + sourceURL, e);
		} finally {
			// Closes the stylesheet stream whether compiling succeeded or failed.
			if (source instanceof StreamSource) {
				try {
					InputStream sourceIn = ((StreamSource) source).getInputStream();
					if (sourceIn != null) sourceIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Load the inclusions.
		try {
			// Templates found through includes are rebuilt on every reload, so this list reflects
			// the last load.
			this.includedTemplates.clear();
			Element docElem = null;
			Document doc = getDocument();
			if (doc != null) {
				docElem = doc.getDocumentElement();
			} else if (this.source instanceof DOMSource && (((DOMSource) source).getNode() instanceof Element)) {
				docElem = (Element) ((DOMSource) source).getNode();
			}

			if (docElem != null) {
				if (log.isDebugEnabled()) log.debug("Parsing includes within: " + this.sourceURL);
				// Matches the literal qualified name, so only includes written with the xsl prefix
				// are found. The same holds for xsl:template and xsl:param lookups elsewhere.
				NodeList nl = docElem.getElementsByTagName("xsl:include");
				for (int i = 0; i < nl.getLength(); i++) {
					Element curr = (Element) nl.item(i);
					String href = curr.getAttribute("href");
					try {
						Source includeRef = null;
						if (resolver != null) {
							includeRef = resolver.resolve(href, "" + getSourceKey());
						} 
						if (includeRef == null) {
							// Fallback used when there is no resolver or it returns null: href is
							// resolved against the directory of the sheet. This works only when
							// the source key is an existing file path.
							File srcFile = new File("" + getSourceKey());
							if (srcFile.exists()) {
								File incFile = new File(srcFile.getParentFile(), href);
								if (incFile.exists()) {
									includeRef = new StreamSource(incFile);
								}
							}
						}
						
						if (includeRef != null) {
							String ref = includeRef.getSystemId();
							if (ref == null) {
								log.warn("Can't reload " + ref);
							} else {
								BufferedReader in = null;
								if (ref.startsWith("file:")) {
									// Strips the scheme to get a file path, e.g. "file:/a/b.xsl"
									// becomes "/a/b.xsl".
									ref = ref.substring(5);
									File asFile = new File(ref);
									if (asFile.exists()) {
										// hook 'er up for monitoring changes.
										if (!monitors.contains(asFile)) {
											// Each include file is added to the monitors of this
											// sheet only once, however many times it is reloaded.
											XSL.knownReloader.monitor(asFile);
											this.monitors.add(asFile);
											// An include file is mapped to the sheet that includes
											// it. A change to the include then reloads that sheet
											// through this entry, and again through the sheet's
											// own entry via its monitors list.
											XSL.knownByFile.putIfAbsent(asFile, this);
										}
										in = new BufferedReader(new FileReader(asFile));
									} else {
										log.warn("Could not resolve file: " + ref);
									}
								} else {
									try {
										URL url = new URL(ref);
										in = new BufferedReader(
												new InputStreamReader(url.openStream()));
									} catch (MalformedURLException e) {
										log.warn("Failed to load included xsl as url: " + ref +
												".  Won't track included templates.");
										// Moves on to the next include; no reader was opened, so
										// there is nothing to close.
										continue;
									} 
								}
								if (in == null) {
									log.warn("Could not resolve data for: " + ref + ".  Will not track included templates.");
								} else {
									try {
										String MATCH = "match=\"";
										String read = in.readLine();
										while (read != null) {
											// The template scan works on text lines. A template
											// counts only when "xsl:template" and a double-quoted
											// match attribute share one line. For example,
											// <xsl:template match="a/b"> records a/b.
											// Single-quoted or wrapped attributes are not found.
											if (read.contains("xsl:template")) {
												// parse templates within.
												int pos = read.indexOf(MATCH);
												// Only the first match attribute on a line is taken.
												if (pos > -1) {
													read = read.substring(pos + MATCH.length());
													pos = read.indexOf("\"");
													if (pos > -1) {
														String name = read.substring(0, pos);
														if (log.isDebugEnabled()) log.debug("Found included template: " + href + "->" + name);
														includedTemplates.add(name);
													}
												}
											}
											read = in.readLine();
										}
									} finally {
										in.close();
									}
								}
							}
						}
					} catch (Exception e) {
						log.warn("Error resolving include: " + href + " within: " +
								getSourceKey(), e);
					}
				}
			} else {
				log.warn("No document for: " + this.sourceURL +
						".  Includes will not be considered.");
			}
		} catch (Exception e) {
			// Failures while scanning includes are only logged. The compiled stylesheet above is
			// still used.
			log.warn("Error loading includes",e);
		}
		
		// Listeners are not told about the load done by the constructor. Later reloads send an
		// event only when the sheet comes from an existing local file.
		if (!firstLoad) {
			if (!listeners.isEmpty()) {
				File srcFile = getSourceFile();
				if (srcFile != null) {
					// inform others of this change.
					for (Listener curr : listeners) {
						curr.onEvent(this, new StyleSheetReloadEvent(srcFile));
					}
				}
			}
		} else {
			this.firstLoad = false;
		}
	}
	
	/**
	 * Add a listener of reload events.
	 * 
	 * @param listener The listener to add.
	 */
	public void addListener(final Listener listener) {
		this.listeners.add(listener);
	}

	/**
	 * Check to see if this transformer detected an error
	 * when loading or applying the stylesheet.
	 * 
	 * @throws TransformerException The error, if any.
	 */
	private void assertErrors() throws TransformerException {
		if (!this.errors.isEmpty() ||
				!this.fatals.isEmpty()) {
			// Only fatals and errors lead to a throw. Warnings are added to the message but never
			// cause one on their own.
			String msg = "Error" + (fatals.size()>0 ? "s":"") + " parsing stylesheet: " + sourceURL;
			Exception mainE = null;
			// The first fatal, or else the first error, becomes the cause of the thrown exception.
			for (Exception curr : this.fatals) {
				msg += "\n  FATAL: " + this.getLastNested(curr);
				if (mainE == null) mainE = curr;
			}
			for (Exception curr : this.errors) {
				msg += "\n  ERROR: " + this.getLastNested(curr);
				if (mainE == null) mainE = curr;
			}
			for (Exception curr : this.warnings) {
				msg += "\n  WARN: " + this.getLastNested(curr);
				if (mainE == null) mainE = curr;
			}
			throw new TransformerException(msg, mainE);
		}
	}

	/**
	 * Find the most nested exception, usually the most useful.
	 * 
	 * @param curr The most generic exception to look inside of.
	 * @return The most nested exception, and any associated source line.
	 */
	private LocatedExceptionBundle getLastNested(Throwable curr) {
		return doLastNested(null, curr);
	}

	/**
	 * Inner recursive loop used by getLastNested.
	 * 
	 * @param location This location, if found so far.
	 * @param curr The current nested exception.
	 * @return The most nested exception, and the last location found.
	 */
	private LocatedExceptionBundle doLastNested(String location, Throwable curr) {
		// Any Exception is followed to its cause. A Throwable that is not an Exception ends the
		// chain.
		Throwable cause = null;
		if (curr instanceof RuntimeException) {
			cause = curr.getCause();
		} else if (curr instanceof Exception) {
			cause = curr.getCause();
		}
		if (curr instanceof TransformerException) {
			location = ((TransformerException) curr).getLocationAsString();
		} else if (curr instanceof SAXParseException) {
			SAXParseException spe = ((SAXParseException) curr);
			location = spe.getLineNumber() + "," + spe.getColumnNumber();
		}
		if (cause != null) {
			return doLastNested(location, cause);
		} else {
			return new LocatedExceptionBundle(curr, location);
		}
	}

	/**
	 * Used when you fear the XSL might change from the specified URL.  This allows for a listener
	 * to get notified when this happens.
	 * 
	 * @param xslURL The URL from which we load the XSL.
	 * @param changeListener The listener to notify between reloads.
	 * @return An XSL instance.
	 * @throws IOException
	 * @throws TransformerException
	 */
	public static XSL getXSL(URL xslURL, Listener changeListener) throws IOException, TransformerException {
		// URL sheets are cached in the CacheManager under "xsl:" plus the URL, separately from
		// knownByFile. The listener is attached only when the instance is first created. Later
		// calls get the cached instance without it.
		String key = "xsl:"+xslURL.toString();
		XSL xsl = (XSL) CacheManager.getManager().getValue(key);
		if (xsl == null) {
			xsl = new XSL(xslURL, changeListener);
			CacheManager.getManager().addItem(key, xsl);
		}
		return xsl;
	}

	/**
	 * Transform the provided xml.
	 * 
	 * @param xml The xml to transform.
	 * @param out Where to write the output.
	 * @throws TransformerException
	 */
	public void transform(String xml, Writer out) throws TransformerException {
		this.transform(new StringReader(xml), out);
	}

	/**
	 * Construct a new XSL from the given generator.  Useful for utilities.
	 * 
	 * @param xslFile The file to generate to.
	 * @param domGenerator The generator.
	 * @return A new XSL that's just been created.
	 * @throws TransformerException
	 * @throws IOException
	 */
	public static XSL createXSL(final File xslFile,
			final DOMGenerator domGenerator) throws TransformerException, IOException {
		// A placeholder template with match "replace" marks where the generated content goes. It
		// is found, the generator writes into its parent, and then the placeholder is removed.
		String sheet = STYLE_HEADER + "<xsl:template match=\"replace\"/>" + STYLE_FOOTER;
		Document doc;
		try {
			// StringBufferInputStream keeps only the low byte of each char, which is enough for
			// this ASCII text.
			doc = XMLUtil.loadDocument(new StringBufferInputStream(sheet));
		} catch (Exception e) {
			throw new TransformerException("Error loading initial sheet from:\n" + sheet, e);
		}
		Element e;
		NodeList nl = doc.getElementsByTagName("xsl:template");
		for (int i = 0; i < nl.getLength(); i++) {
			e = (Element) nl.item(i);
			if ("replace".equals(e.getAttribute("match"))) {
				Element parent = (Element) e.getParentNode();
				// generate the content in place of the placeholder template.
				domGenerator.generateTo(doc, parent);
				parent.removeChild(e);
				break;
			}
		}
		XMLUtil.saveDocument(doc, xslFile);
		// If an instance for this file is already cached under the same key, it is returned as is.
		return XSL.getXSL(xslFile);
	}

	/**
	 * Check to see if the stylesheet declares a top level parameter with the given name.
	 * 
	 * @param name The parameter name.
	 * @return True if declared, or if it can't be verified.
	 * @throws Exception
	 */
	public boolean hasParameterNamed(String name) throws Exception {
		// The parameter list is built once and reload() does not clear it. Only xsl:param elements
		// that are direct children of the root are counted.
		if (verifiedParameters == null) {
			if (!hasSourceFile()) {
				log.warn("Can only verify parameters loaded from files.  This was loaded from: " + sourceURL);
				return true;
			}
			Document doc = getDocument();
			verifyParameters(doc);
		}
		return this.verifiedParameters.contains(name);
	}

	/**
	 * Find all parameters we can find within the stylesheet.
	 * 
	 * @param doc The document --the stylesheet--to analyze.
	 */
	private void verifyParameters(final Document doc) {
		verifiedParameters = new ArrayList<String>();
		Node node;
		Element elem;
		NodeList nodes = doc.getDocumentElement().getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			node = nodes.item(i);
			if (node instanceof Element) {
				elem = (Element) node;
				if (elem.getNodeName().equals("xsl:param")) {
					verifiedParameters.add(elem.getAttribute("name"));
				}
			}
		}
	}

	/**
	 * Verify a template exists.
	 * 
	 * @param matches The match expression for which to search.
	 * @return True if a matching template exists, or if it can't be verified.
	 */
	public boolean hasTemplateMatching(String matches) throws Exception {
		// Only positive answers are cached, so a missing template makes the stylesheet file be
		// read again on each call.
		if (this.verifiedTemplates.contains(matches)) return true;
		if (!this.hasSourceFile()) {
			log.warn("Can only verify templates loaded from files.  This was loaded from: " + this.sourceURL);
			return true;
		}
		Document doc = getDocument();
		boolean found = hasTemplateMatching(doc, matches);
		if (found) this.verifiedTemplates.add(matches);
		return found;
	}

	private File getSourceFile() {
		if (this.sourceURL != null) {
			// The URL path is treated as a local path. It counts only if that file exists, so
			// remote sheets give null.
			File sourceFile = new File(sourceURL.getPath());
			if (sourceFile.exists()) {
				return sourceFile;
			}
		}
		return null;
	}

	private boolean hasSourceFile() {
		if (getSourceFile() != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Does the given document have a template matching element with the given
	 * matching expression?
	 * 
	 * @param doc The document to analyze.
	 * @param matches The match expression for which to search.
	 * @return True if the document has a matching template, else false.
	 */
	public boolean hasTemplateMatching(final Document doc, String matches) {
		NodeList nl = doc.getElementsByTagName("xsl:template");
		String matching;
		Element curr;
		for (int i = 0; i < nl.getLength(); i++) {
			curr = (Element) nl.item(i);
			matching = curr.getAttribute("match");
			if (matching != null &&
					matching.equals(matches)) {
				return true;
			}
		}

		// Also matches templates found by the line scan of includes during the last reload.
		if (includedTemplates.contains(matches)) return true;

		return false;
	}

	/**
	 * Check to see if the templates exist within the stylesheet and create if not.
	 * 
	 * @param matches The matching string.
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws TransformerException
	 */
	public void verifyTemplateMatching(String matches)
	throws ParserConfigurationException, SAXException, IOException, TransformerException {
		if (!hasSourceFile()) {
			log.debug("Not verifying template: " + matches + " as not loaded from file.");
			return;
		}
		Document doc = this.getDocument();
		if (!hasTemplateMatching(doc, matches)) {
			log.warn("No template matching: " + matches + " in " + this.sourceURL + ".  Creating.");
			createTemplateMatching(doc, matches);
		}
	}

	/**
	 * @return The xslt source xml document loaded from the source url, or null
	 * if there is no source url or it could not be loaded as a stream.
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public Document getDocument() throws ParserConfigurationException, SAXException, IOException {
		if (this.sourceURL != null) {
			File srcFile = getSourceFile();
			if (srcFile != null) {
				log.info("Loading xsl from: " + srcFile.getAbsolutePath());
				return XMLUtil.loadDocument(srcFile);
			} else {
				try {
					// Remote sheets that cannot be read are logged and give null, not an
					// exception.
					URL url =new URL("" + sourceURL);
					log.info("Loading xsl from: " + url);
					InputStream in = url.openStream();
					try {
						return XMLUtil.loadDocument(in);
					} finally {
						in.close();
					}
				} catch (Exception e) {
					log.warn("Error loading document from stream " +
							" source: " + sourceURL, e);
					return null;
				}
			}
		} else {
			return null;
		}
	}

	/**
	 * Create a template matching element if missing.
	 * 
	 * @param doc The document to which to add.
	 * @param matches The string this template matches on.
	 * @throws IOException
	 * @throws TransformerException
	 */
	public void createTemplateMatching(Document doc, String matches) throws IOException, TransformerException {
		createTemplateMatching(doc, matches, null);
	}

	/**
	 * Create a template matching element with a comment if missing.
	 * 
	 * @param doc The document to which to add.
	 * @param matches The string this template matches on.
	 * @param comment The comment to attach to the template.
	 * @throws IOException
	 * @throws TransformerException
	 */
	public void createTemplateMatching(Document doc,
			String matches,
			String comment) throws IOException, TransformerException {
		createTemplateMatching(doc, matches, comment, matches + " not yet implemented");
	}

	/**
	 * Create a template matching element within a given document.
	 * 
	 * @param doc The document to which to create a template.
	 * @param matches The string matched by the created template.
	 * @param comment The comment to attach to the template.
	 * @param body The body of the template.
	 * @throws IOException
	 * @throws TransformerException
	 */
	private void createTemplateMatching(Document doc,
			String matches,
			String comment,
			String body) throws IOException, TransformerException {
		Element root = doc.getDocumentElement();
		// The comment holds the match expression. A given comment goes on the next line, and the
		// comment node is placed before the new template.
		String cmt = " " + matches + (comment != null ?
				"\n" + TextUtil.indent(comment, 9) : "");	
		Node commentNode = doc.createComment(cmt);
		root.appendChild(commentNode);

		Element curr = doc.createElement("xsl:template");
		curr.setAttribute("match", matches);
		curr.setTextContent("\n" + body + "\n");

		root.appendChild(curr);

		// Without a local source file nothing is saved. The reload then rereads the unchanged
		// source, and the new template exists only in the given document.
		File srcFile = getSourceFile();
		if (srcFile != null) XMLUtil.saveDocument(doc, srcFile);
		this.reload();
	}

	/**
	 * Add a new template fragment for the provided expression.
	 * 
	 * @param matches The expression that the template fragment will match.
	 * @throws IOException
	 * @throws TransformerException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	public void createTemplateMatching(String matches)
	throws IOException, TransformerException, ParserConfigurationException, SAXException {
		createTemplateMatching(getDocument(), matches);
	}

	/**
	 * Format the first element of the list as a string.
	 * 
	 * @param nl The list of elements.
	 * @return The first element as a string, or an empty string for a null list.
	 */
	public static String escape(NodeList nl) {
		if (nl == null) return "";
		Element e = (Element) nl.item(0);
		return XMLUtil.elementToString(e);
	}

	/**
	 * Convert a date string to a long.
	 * 
	 * @param dateStr A string parsable using a SimpleDateFormat.
	 * @param pattern The format string to use when parsing.
	 * @return The equivalent time in millis.
	 * @throws ParseException
	 */
	public static long parseTime(String dateStr, String pattern) throws ParseException {
		// A new format is made for each call because SimpleDateFormat is not thread-safe.
		java.text.DateFormat sdf = new java.text.SimpleDateFormat(pattern);
		java.util.Date parsed = sdf.parse(dateStr);
		return parsed.getTime();
	}
	
	/**
	 * Convert a long time into a string.
	 * @param time The time to parse.
	 * @param pattern The string format pattern to use.
	 * @return The parsed time as a string.
	 */
	public static String timeToString(long time, String pattern) {
		java.text.DateFormat fmt = new java.text.SimpleDateFormat(pattern);
		return fmt.format(new java.util.Date(time));
	}

	/**
	 * Convert the current time to string.
	 * @return The current time as a string.
	 */
	public static String nowToString(String pattern) {
		java.text.DateFormat fmt = new java.text.SimpleDateFormat(pattern);
		return fmt.format(new java.util.Date(System.currentTimeMillis()));
	}

	/**
	 * Create a template fragment that matches the given expression,
	 * with the given comment, within the stylesheet document.
	 * 
	 * @param matches The expression matched by the template fragment.
	 * @param comment A comment to place before the template.
	 * @throws IOException
	 * @throws TransformerException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	public void createTemplateMatching(String matches, String comment)
	throws IOException, TransformerException, ParserConfigurationException, SAXException {
		createTemplateMatching(getDocument(), matches, comment);
	}

	/**
	 * @return The time now as a string formatted by DEFAULT_NOW_PATTERN
	 */
	public static String nowToString() {
		return nowToString(DEFAULT_NOW_PATTERN);
	}

	/**
	 * Create a new template matching the given expression which contains the
	 * provided body.
	 * 
	 * @param matches The string the body matches.
	 * @param body The element representing the body of this template.
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws TransformerException
	 */
	public void createTemplateMatching(String matches, Element body)
	throws ParserConfigurationException, SAXException, IOException, TransformerException {
		// getDocument returns null when there is no URL or a remote load failed.
		Document doc = getDocument();
		Element root = doc.getDocumentElement();

		Element curr = doc.createElement("xsl:template");
		curr.setAttribute("match", matches);
		Node n = doc.importNode(body, true);
		curr.appendChild(n);

		root.appendChild(curr);
		File sourceFile = getSourceFile();
		if (sourceFile != null) XMLUtil.saveDocument(doc, sourceFile);
		this.reload();
	}

	/**
	 * Make this transform the provided object.
	 * 
	 * @param toTransform The object to transform.
	 * @param out The output to write to.
	 * @throws TransformerException
	 */
	public void transform(Object toTransform, Writer out)
	throws TransformerException {
		String xml = new ClassTransformer(toTransform).toString(true);
		Reader in = new StringReader(xml);
		this.transform(in, out);
	}

	/**
	 * Make this transform the provided object.
	 * 
	 * @param toTransform The object to transform.
	 * @param xslparams The params to supply to the stylesheet.
	 * @param out The output to write to.
	 * @throws TransformerException
	 * @throws IOException 
	 */
	public void transform(Object toTransform, Map<String, Object> xslparams, OutputStream out)
	throws TransformerException, IOException {
		// A Source is transformed directly; any other object is first turned into XML text.
		if (toTransform instanceof Source) {
			this.transform((Source) toTransform, xslparams, new StreamResult(out));
		} else {
			String xml = new ClassTransformer(toTransform).toString(true);
			Reader in = new StringReader(xml);
			this.transform(in, xslparams, out);
		}
	}

	/**
	 * Apply the stylesheet to the source, writing to the result.
	 * 
	 * @param source The input to transform.
	 * @param result Where to write the transformed data.
	 * @throws TransformerException 
	 */
	public void transform(Source source, Result result) throws TransformerException {
		transform(source, null, result);
	}
}
