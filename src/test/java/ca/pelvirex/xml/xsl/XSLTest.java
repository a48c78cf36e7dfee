/*
 * Exercises XSL, which applies XSLT stylesheets. The tests cover loading from files, jar URLs and
 * sources, and transforming to writers, to DOM documents and from objects. They also cover
 * parameters, Java extension calls, batch runs over a folder, template and parameter lookup,
 * writing missing templates, generated sheets, reloading after a file changes, and
 * XSLObjectProcessor. Sheets are written into a JUnit temporary folder. text wraps a body between
 * XSL.STYLE_HEADER and XSL.STYLE_FOOTER with text output, and run turns a TransformerException
 * into its text, so every outcome can be compared as a string.
 */
package ca.pelvirex.xml.xsl;

import static org.junit.jupiter.api.Assertions.*;

import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.security.Security;
import ca.pelvirex.xml.XMLUtil;

import java.io.*;
import java.net.URL;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class XSLTest {
	@TempDir
	File dir;

	public static class Item {
		String name = "pen";
		int qty = 3;
	}

	/**
	 * Text output means results carry no XML declaration and can be compared as plain strings.
	 */
	private static String text(String body) {
		return XSL.STYLE_HEADER + "<xsl:output method=\"text\"/>" + body + XSL.STYLE_FOOTER;
	}

	private File sheet(String name, String body) throws IOException {
		File f = new File(dir, name);
		Files.writeString(f.toPath(), text(body));
		return f;
	}

	/**
	 * Returns the trimmed output, or the exception's toString on failure. A broken transform then
	 * shows up as a failed comparison, and await can poll through errors.
	 */
	private static String run(XSL xsl, String xml) {
		try {
			StringWriter out = new StringWriter();
			xsl.transform(new StringReader(xml), out);
			return out.toString().trim();
		} catch (TransformerException e) {
			return e.toString();
		}
	}

	/**
	 * Polls every 100 ms for up to 5 seconds and returns either way. Callers assert afterwards, so
	 * a timeout surfaces as a failed assertion.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end;)
			Thread.sleep(100);
	}

	/**
	 * Sets the modified time 3 seconds past the old one, so it differs even if the rewrite falls
	 * within the file system's time resolution.
	 */
	private void edit(File f, String body) throws IOException {
		long was = f.lastModified();
		sheet(f.getName(), body);
		f.setLastModified(was + 3000);
	}

	@Test
	void fileSheetTransformsWithParametersToWriterDocumentAndObject() throws Exception {
		XSL xsl = XSL.getXSL(sheet("hi.xsl", "<xsl:param name=\"greet\" select=\"'hi'\"/>"
				+ "<xsl:template match=\"/*\"><xsl:value-of select=\"concat($greet, ' ', name)\"/></xsl:template>"));
		StringWriter out = new StringWriter();
		// The call's greet value replaces the default select of 'hi', giving hello Jo.
		xsl.transform(new StringReader("<p><name>Jo</name></p>"), Map.of("greet", "hello"), out);
		assertEquals("hello Jo", out.toString().trim());
		out = new StringWriter();
		// An Item object is transformed and its name field is read as a child element. The default
		// 'hi' returns, showing that the previous call's parameters were not kept.
		xsl.transform(new Item(), out);
		assertEquals("hi pen", out.toString().trim(), "no parameter is left from the call before");

		File d = new File(dir, "d.xsl");
		Files.writeString(d.toPath(), XSL.STYLE_HEADER + "<xsl:param name=\"n\"/>"
				+ "<xsl:template match=\"/\"><out n=\"{$n}\"><xsl:copy-of select=\"*\"/></out></xsl:template>" + XSL.STYLE_FOOTER);
		// The result root is out, with n set from the parameter. copy-of places the input a under
		// it, so b is a's first child.
		Element root = XSL.getXSL(d).transformToDocument(new StringReader("<a><b/></a>"), Map.of("n", "5")).getDocumentElement();
		assertEquals("5", root.getAttribute("n"));
		assertEquals("b", root.getElementsByTagName("a").item(0).getFirstChild().getNodeName());
	}

	@Test
	void sheetsLoadFromUrlAndSource() throws Exception {
		String body = "<xsl:template match=\"/\">from <xsl:value-of select=\"*\"/></xsl:template>";
		File jar = new File(dir, "s.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new ZipEntry("s.xsl"));
			out.write(text(body).getBytes("UTF-8"));
		}
		// The jar: URL points at s.xsl inside the jar, and value-of * yields the text of the input
		// root r.
		assertEquals("from url", run(XSL.getXSL(new URL("jar:" + jar.toURI() + "!/s.xsl")), "<r>url</r>"));
		assertEquals("from source", run(new XSL(new StreamSource(new StringReader(text(body))), "inline"), "<r>source</r>"));
	}

	@Test
	void transformDirWritesOneFilePerStylesheet() throws Exception {
		File xsls = new File(dir, "xsl"), outs = new File(dir, "out");
		xsls.mkdir();
		outs.mkdir();
		Files.writeString(new File(xsls, "a.xsl").toPath(), text("<xsl:template match=\"/\">A<xsl:value-of select=\"*\"/></xsl:template>"));
		Files.writeString(new File(xsls, "B.XSL").toPath(), text("<xsl:template match=\"/\">B<xsl:value-of select=\"*\"/></xsl:template>"));
		Files.writeString(new File(xsls, "notes.txt").toPath(), "not a sheet");
		// Both a.xsl and B.XSL are used while notes.txt is not, so the extension is matched
		// without regard to case. Each output file is named after its sheet without the extension
		// and holds that sheet's result for the single input.
		XSL.transformDir(xsls, "<r>1</r>", outs);
		assertEquals(Set.of("a", "B"), Set.of(outs.list()));
		assertEquals("A1", Files.readString(new File(outs, "a").toPath()).trim());
		assertEquals("B1", Files.readString(new File(outs, "B").toPath()).trim());
	}

	@Test
	void counterNumbersThroughJavaExtension() throws Exception {
		// The java: prefix calls Java from the stylesheet: Counter.new() creates one counter held
		// in c. getValuePP returns the current value and then increments it, which gives 0, 1 and
		// 2 for three items.
		XSL xsl = XSL.getXSL(sheet("c.xsl", "<xsl:template match=\"/\"><xsl:variable name=\"c\" select=\"java:ca.pelvirex.xml.xsl.Counter.new()\"/>"
				+ "<xsl:for-each select=\"r/i\"><xsl:value-of select=\"java:getValuePP($c)\"/>.<xsl:value-of select=\".\"/>,</xsl:for-each></xsl:template>"));
		assertEquals("0.a,1.b,2.c,", run(xsl, "<r><i>a</i><i>b</i><i>c</i></r>"));
	}

	@Test
	void helpersCalledFromStylesheet() throws Exception {
		String x = "java:ca.pelvirex.xml.xsl.XSL.";
		XSL xsl = XSL.getXSL(sheet("h.xsl", "<xsl:template match=\"/\">"
				+ "<xsl:value-of select=\"" + x + "escape(r/i)\"/>|<xsl:value-of select=\"" + x + "escape(r/none)\"/>|"
				+ "<xsl:value-of select=\"" + x + "timeToString(" + x + "parseTime('2020-01-02 13:05', 'yyyy-MM-dd HH:mm'), 'dd/MM/yyyy HH:mm')\"/>|"
				+ "<xsl:value-of select=\"" + x + "nowToString('yyyy')\"/></xsl:template>"));
		// The output splits on | into four parts. escape of the first i gives its markup as text,
		// with indentation stripped before comparing. escape of an empty node set gives nothing.
		// parseTime reads 2020-01-02 13:05 with the first pattern, and timeToString writes it as
		// 02/01/2020 13:05. nowToString('yyyy') gives the current year.
		String[] out = run(xsl, "<r><i a=\"1\">x<b/></i><i/></r>").split("\\|");
		assertEquals("<i a=\"1\">x<b/></i>", out[0].replaceAll("\\s*\\n\\s*", ""));
		assertEquals("", out[1].trim());
		assertEquals("02/01/2020 13:05", out[2]);
		assertEquals("" + Calendar.getInstance().get(Calendar.YEAR), out[3]);
	}

	@Test
	void brokenStylesheetIsTransformerException() throws Exception {
		File notXml = new File(dir, "bad.xsl");
		// The template is never closed, so the file is not well-formed. A bad XPath is also a
		// TransformerException, while a missing file or a folder gives FileNotFoundException.
		Files.writeString(notXml.toPath(), XSL.STYLE_HEADER + "<xsl:template match=\"/\">");
		assertThrows(TransformerException.class, () -> XSL.getXSL(notXml));
		assertThrows(TransformerException.class, () -> XSL.getXSL(sheet("xpath.xsl", "<xsl:template match=\"/\"><xsl:value-of select=\"1 +\"/></xsl:template>")));
		assertThrows(FileNotFoundException.class, () -> XSL.getXSL(new File(dir, "none.xsl")));
		assertThrows(FileNotFoundException.class, () -> XSL.getXSL(dir));
	}

	@Test
	void failedTransformLeavesNoErrorForTheNext() throws Exception {
		XSL xsl = XSL.getXSL(sheet("stop.xsl", "<xsl:template match=\"/\">"
				+ "<xsl:if test=\"r='stop'\"><xsl:message terminate=\"yes\">stopped</xsl:message></xsl:if>ok</xsl:template>"));
		// terminate="yes" aborts this run, and the next call on the same XSL must still succeed,
		// so no error from the failed run is left behind.
		assertThrows(TransformerException.class, () -> xsl.transform(new StringReader("<r>stop</r>"), new StringWriter()));
		assertEquals("ok", run(xsl, "<r>go</r>"));
	}

	@Test
	void templatesAndParametersAreFoundAndMissingTemplatesWrittenBack() throws Exception {
		sheet("inc.xsl", "<xsl:template match=\"part\">P</xsl:template>");
		File f = sheet("t.xsl", "<xsl:include href=\"inc.xsl\"/><xsl:param name=\"title\"/>"
				+ "<xsl:template match=\"/\"><xsl:apply-templates select=\"r/*\"/></xsl:template>");
		XSL xsl = XSL.getXSL(f);
		// An included file can still be loaded as a sheet of its own.
		assertEquals("P", run(XSL.getXSL(new File(dir, "inc.xsl")), "<part/>"), "the included file has its own sheet");
		assertTrue(xsl.hasTemplateMatching("/"));
		// part is matched only through the include, so template lookup also covers included
		// sheets.
		assertTrue(xsl.hasTemplateMatching("part"));
		assertFalse(xsl.hasTemplateMatching("item"));
		// hasTemplateMatching only looks; it must not add the missing template, unlike
		// verifyTemplateMatching.
		assertFalse(xsl.hasTemplateMatching("item"), "a missing template is not verified by asking twice");
		assertTrue(xsl.hasParameterNamed("title"));
		assertFalse(xsl.hasParameterNamed("part"));

		// verifyTemplateMatching adds a missing template to the file. Called twice, it still
		// leaves one item template and one / template. The added template prints "item not yet
		// implemented", and the running sheet uses it at once.
		xsl.verifyTemplateMatching("item");
		xsl.verifyTemplateMatching("item");
		Document saved = XMLUtil.loadDocument(f);
		assertEquals(1, count(saved, "item"));
		assertEquals(1, count(saved, "/"));
		assertEquals("P item not yet implemented", run(xsl, "<r><part/><item/></r>").replaceAll("\\s+", " "));
		assertTrue(xsl.hasTemplateMatching("item"));
	}

	/**
	 * Counts xsl:template elements, by that qualified tag name, whose match attribute equals the
	 * given text.
	 */
	private static int count(Document doc, String match) {
		int n = 0;
		for (int i = 0; i < doc.getElementsByTagName("xsl:template").getLength(); i++)
			if (match.equals(((Element) doc.getElementsByTagName("xsl:template").item(i)).getAttribute("match")))
				n++;
		return n;
	}

	@Test
	void createXSLWritesGeneratedStylesheet() throws Exception {
		File f = new File(dir, "gen.xsl");
		// The callback receives the new document and its root element to fill in. The test then
		// reads the file back to check what was saved.
		XSL xsl = XSL.createXSL(f, (doc, root) -> {
			Element t = doc.createElement("xsl:template");
			t.setAttribute("match", "/");
			t.setTextContent("made");
			root.appendChild(t);
		});
		xsl.supressXMLHeader();
		assertEquals("made", run(xsl, "<r/>"));
		Document saved = XMLUtil.loadDocument(f);
		assertEquals(1, count(saved, "/"));
		// Only the template the callback added ends up in the saved file; none matches replace.
		assertEquals(0, count(saved, "replace"));
	}

	@Test
	void editedStylesheetReloadsItselfAndTellsListeners() throws Exception {
		File f = sheet("r.xsl", "<xsl:template match=\"/\">one</xsl:template>");
		XSL xsl = XSL.getXSL(f);
		List<Event> heard = new CopyOnWriteArrayList<>();
		// A CopyOnWriteArrayList is used because the listener may be called from a thread other
		// than the test's.
		xsl.addListener((notifier, event) -> heard.add(event));
		assertEquals("one", run(xsl, "<r/>"));
		edit(f, "<xsl:template match=\"/\">two</xsl:template>");
		// Waits until both the new output and a listener event are seen. The first event must be a
		// StyleSheetReloadEvent naming the edited file.
		await(() -> "two".equals(run(xsl, "<r/>")) && !heard.isEmpty());
		assertEquals("two", run(xsl, "<r/>"));
		assertTrue(heard.get(0) instanceof XSL.StyleSheetReloadEvent);
		assertEquals(f, ((XSL.StyleSheetReloadEvent) heard.get(0)).file);
	}

	@Test
	void editedIncludeReloadsIncludingStylesheet() throws Exception {
		File inc = sheet("part.xsl", "<xsl:template match=\"r\">one</xsl:template>");
		XSL part = XSL.getXSL(inc);
		XSL xsl = XSL.getXSL(sheet("main.xsl", "<xsl:include href=\"part.xsl\"/>"));
		// getXSL returns the same instance for a file that is already loaded.
		assertSame(part, XSL.getXSL(inc));
		assertEquals("one", run(xsl, "<r/>"));
		edit(inc, "<xsl:template match=\"r\">two</xsl:template>");
		// Editing only part.xsl must refresh both part and main.xsl, which includes it.
		await(() -> "two".equals(run(xsl, "<r/>")) && "two".equals(run(part, "<r/>")));
		assertEquals("two", run(xsl, "<r/>"));
		assertEquals("two", run(part, "<r/>"));
	}

	@Test
	void objectProcessorRendersThroughClassPathSheet() throws Exception {
		XSLObjectProcessor p = new XSLObjectProcessor(new Item(), "ca/pelvirex/xml/xsl/render.xsl", "page");
		p.addTransformParameter("title", "Stock");
		// The expected result joins the title parameter, the item's name and quantity, and
		// Security.currentUser() with colons. The reader must give the same text as getResults.
		String expected = "Stock:pen x3:" + Security.currentUser();
		assertEquals(expected, p.getResults());
		StringWriter read = new StringWriter();
		try (Reader r = p.getResultsAsReader()) {
			r.transferTo(read);
		}
		assertEquals(expected, read.toString());
		// A path with no sheet on the class path fails with a RuntimeException.
		assertThrows(RuntimeException.class, () -> new XSLObjectProcessor(new Item(), "ca/pelvirex/none.xsl").getResults());
	}
}
