/*
 * Exercises ClassTransformer in both directions on small model classes declared here, each built
 * to drive one feature: annotations that rename elements, add comments, ignore fields, choose CSV
 * or inline collections or redirect get and set methods. Most tests write an object to XML,
 * inspect the text with a plain JDK parser, then read it back and compare values. Further tests
 * cover reading options (ignore case, strict, warn, secure), validation, transformation listeners,
 * type attributes that must fit the expected class, every input and output form, and UTF-8 output
 * under another default charset.
 */
package ca.pelvirex.xml.io;

import static org.junit.jupiter.api.Assertions.*;

import ca.pelvirex.java.annotations.Description;
import ca.pelvirex.java.annotations.xml.XMLCollectionCSV;
import ca.pelvirex.java.annotations.xml.XMLCollectionInline;
import ca.pelvirex.java.annotations.xml.XMLIgnore;
import ca.pelvirex.java.annotations.xml.XMLNodeName;
import ca.pelvirex.java.annotations.xml.XMLNodeNameMethod;
import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.java.spec.argument.ClassSpecification;
import ca.pelvirex.java.throwable.ValidationException;
import ca.pelvirex.java.valid.Validate;
import ca.pelvirex.security.user.LocalUser;
import ca.pelvirex.xml.XMLUtil;
import ca.pelvirex.xml.mapping.XMLClassMapping;
import ca.pelvirex.xml.mapping.XMLFieldMapping.XMLGetMethod;
import ca.pelvirex.xml.mapping.XMLFieldMapping.XMLSetMethod;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import test.ca.pelvirex.xml.SampleObject;
import test.ca.pelvirex.xml.io.TestObject;

class ClassTransformerTest {
	/**
	 * Checks that an enum value goes out and comes back by name.
	 */
	enum Color { RED, GREEN }

	/**
	 * Element type for lists and arrays; the no-argument constructor sits beside the two-argument
	 * one used by the tests.
	 */
	static class Item {
		String name;
		int n;
		Item() {
		}
		Item(String name, int n) {
			this.name = name;
			this.n = n;
		}
	}

	/**
	 * The annotation replaces the derived element name, checked as "a-named-thing".
	 */
	@XMLNodeName("a-named-thing")
	static class Named {
		int a;
	}

	/**
	 * Default names come from here: class plain-model, field first-name, and items maps to the
	 * singular "item". Each of the last three fields is left out by a different means.
	 */
	static class PlainModel {
		String firstName;
		List<String> items;
		@XMLIgnore
		int ig = 1;
		@ClassSpecification.Ignore
		int sp = 2;
		transient int tr = 3;
	}

	/**
	 * Each field exercises one feature: plain text, a Description comment, a comment node and
	 * redirected get and set methods.
	 */
	static class Options {
		String key = "k1";
		@Description("the note")
		String note = "n";
		/**
		 * Written as a comment node holding "remark-text", neither an element nor an attribute.
		 */
		@XMLNodeType("comment")
		String remark = "remark-text";
		/**
		 * Writing calls shout, so "hi" goes out as "HI"; reading passes "HI" to quiet, which
		 * stores "hi" plus "!", giving "hi!".
		 */
		@XMLGetMethod("shout")
		@XMLSetMethod("quiet")
		String word = "hi";
		String shout() {
			return word.toUpperCase();
		}
		void quiet(String w) {
			word = w.toLowerCase() + "!";
		}
	}

	/**
	 * One field per kind of value: enum, Properties, Map, Date, Class, boxed Boolean and four list
	 * layouts.
	 */
	static class Kinds {
		Color color;
		Properties props = new Properties();
		Map<String, String> map;
		Date when;
		Class<?> cls;
		Boolean flag;
		/**
		 * The whole list goes into a single tags element.
		 */
		@XMLCollectionCSV
		List<String> tags = new ArrayList<>();
		/**
		 * No words wrapper; each value gets its own word element.
		 */
		@XMLCollectionInline
		List<String> words = new ArrayList<>();
		@XMLCollectionInline
		List<Item> parts = new ArrayList<>();
		/**
		 * Has no initialiser, so reading must create the list itself.
		 */
		List<Item> things;
	}

	/**
	 * Both annotated lists start as null, so reading has to create them.
	 */
	static class Lists {
		@XMLCollectionCSV
		List<String> tags;
		@XMLCollectionInline
		List<String> words;
	}

	static class Arrays3 {
		String[] strings;
		int[] ints;
		Item[] items;
	}

	/**
	 * Paths are written relative to the folder of the XML file they are saved in.
	 */
	static class FileHolder {
		File file;
		File dir;
	}

	/**
	 * Neither list is annotated; they are inlined only when setInlineCollections is called.
	 */
	static class Bag {
		List<String> labels = new ArrayList<>();
		List<Item> items = new ArrayList<>();
	}

	/**
	 * The element name comes from tag() for each instance, so Tagged("x") is written as "t-x".
	 */
	@XMLNodeNameMethod("tag")
	static class Tagged {
		String v;
		Tagged() {
		}
		Tagged(String v) {
			this.v = v;
		}
		String tag() {
			return "t-" + v;
		}
	}

	/**
	 * The LocalUser field is what setSecure drops when reading.
	 */
	static class Account {
		String name;
		LocalUser owner;
	}

	static class Checked implements Validate {
		int n;
		public void validateAssert() throws ValidationException {
			// A negative n makes reading fail with TransformerError.
			if (n < 0)
				throw new ValidationException("negative");
		}
	}

	/**
	 * Marks the element on the way out and reads the mark back on the way in.
	 */
	static class Heard implements TransformationListener {
		int n;
		/**
		 * Transient, so it is not written as a field; only onFromXML fills it.
		 */
		transient String seen;
		public void onToXML(Element to) {
			to.setAttribute("heard", "to-xml");
		}
		/**
		 * Returns null, yet the test still expects reading to give a Heard with seen set.
		 */
		public Object onFromXML(Element from) {
			seen = from.getAttribute("heard");
			return null;
		}
	}

	/**
	 * Plain JDK parsing, kept apart from the code under test, used to inspect the written text.
	 */
	private static Element parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	/**
	 * First descendant with that name at any depth, or null when there is none.
	 */
	private static Element el(Element in, String name) {
		return (Element) in.getElementsByTagName(name).item(0);
	}

	private static int count(String xml, String name) throws Exception {
		return parse(xml).getElementsByTagName(name).getLength();
	}

	@Test
	void sampleObjectToXmlAndBack() throws Exception {
		Calendar cal = Calendar.getInstance();
		// Fixed time with milliseconds zeroed, so comparisons through Date text are exact.
		cal.set(1974, Calendar.MAY, 20, 10, 30, 0);
		cal.set(Calendar.MILLISECOND, 0);
		SampleObject so = new SampleObject("Ann", "Lee", cal.getTime());
		String xml = new ClassTransformer(so).toString();
		Element root = parse(xml);
		assertEquals("a-sample-object", root.getTagName());
		// Age is worked out from today's date, e.g. 50 on 2024-05-20.
		assertEquals("" + java.time.Period.between(java.time.LocalDate.of(1974, 5, 20), java.time.LocalDate.now()).getYears(), root.getAttribute("age"));
		assertEquals(cal.getTime().toString(), root.getAttribute("birth-date"));
		// first-name is expected as CDATA and last-name as plain text.
		assertEquals(Node.CDATA_SECTION_NODE, el(root, "first-name").getFirstChild().getNodeType());
		assertEquals(Node.TEXT_NODE, el(root, "last-name").getFirstChild().getNodeType());
		assertEquals("Lee", el(root, "last-name").getTextContent());
		// Walks back from the root's last child to its last CDATA child, which must hold the
		// object's own toString text.
		Node text = root.getLastChild();
		while (text.getNodeType() != Node.CDATA_SECTION_NODE)
			text = text.getPreviousSibling();
		assertSame(root, text.getParentNode());
		assertEquals(so.toString(), text.getNodeValue());
		SampleObject back = new ClassTransformer().from(xml);
		assertEquals(so.toString(), back.toString());
	}

	@Test
	void testObjectRoundTripGivesTheSameXml() throws Exception {
		TestObject obj = new TestObject("changed", "changed");
		obj.publicField = "also changed";
		obj.addItem(new TestObject("added one"));
		obj.addItem(new TestObject("added two"));
		ClassTransformer m = new ClassTransformer(obj);
		String xml = m.transformToString();
		TestObject back = m.from(xml);
		assertEquals(obj.toString(), back.toString());
		m.setInstance(back);
		// Writing the read-back object must give exactly the same XML as the first write.
		assertEquals(xml, m.transformToString());
	}

	@Test
	void nodeNamesFieldLookUpAndRefusedClasses() throws Exception {
		assertEquals("a-sample-object", ClassTransformer.getClassMapping(SampleObject.class).getXMLNodeName());
		assertEquals("a-named-thing", ClassTransformer.getClassMapping(Named.class).getXMLNodeName());
		XMLClassMapping m = ClassTransformer.getClassMapping(PlainModel.class);
		assertEquals("plain-model", m.getXMLNodeName());
		assertEquals("firstName", m.getFieldMappingByXMLNodeName("first-name").getName());
		assertEquals("items", m.getFieldMappingByXMLNodeName("item").getName());
		assertNull(m.getFieldMappingByXMLNodeName("FIRST-NAME"));
		// The extra true flag allows a match ignoring case, for plain and singular collection
		// names.
		assertEquals("firstName", m.getFieldMappingByXMLNodeName("FIRST-NAME", true).getName());
		assertEquals("items", m.getFieldMappingByXMLNodeName("Item", true).getName());
		assertNull(m.getFieldMappingByXMLNodeName("other"));
		// None of the three excluded fields gets a mapping.
		for (String ignored : new String[] { "ig", "sp", "tr" })
			assertNull(m.getFieldMapping(ignored), ignored);
		String xml = new ClassTransformer(new PlainModel()).toString();
		assertEquals(0, count(xml, "ig") + count(xml, "sp") + count(xml, "tr"));
		// An interface such as Runnable is refused when the transformer is built.
		assertThrows(TransformerError.class, () -> new ClassTransformer(Runnable.class));
	}

	@Test
	void matchingOfElementNamesWhenReading() {
		String xml = "<plain-model><FIRST-NAME>Ann</FIRST-NAME><unknown>x</unknown></plain-model>";
		PlainModel p = new ClassTransformer(PlainModel.class).from(xml);
		// By default the uppercase element does not match and the unknown one is skipped without
		// error.
		assertNull(p.firstName);
		ClassTransformer ignoreCase = new ClassTransformer(PlainModel.class);
		ignoreCase.setIgnoreCase();
		p = ignoreCase.from(xml);
		assertEquals("Ann", p.firstName);
		ClassTransformer strict = new ClassTransformer(PlainModel.class);
		strict.setStrictMatching();
		strict.setIgnoreCase();
		// Strict matching fails on the unknown element and names it, even with ignoring case on.
		TransformerError e = assertThrows(TransformerError.class, () -> strict.from(xml));
		assertTrue(e.getMessage().contains("unknown"), e.getMessage());
		ClassTransformer warn = new ClassTransformer(PlainModel.class);
		warn.setWarnUnknown();
		warn.setIgnoreCase();
		p = warn.from(xml);
		// Warning mode reports the unknown element but still fills firstName.
		assertEquals("Ann", p.firstName);
	}

	@Test
	void writingOptionsAndFieldAnnotations() throws Exception {
		Document plain = new ClassTransformer(new Options()).toDocument();
		Element root = plain.getDocumentElement();
		assertEquals("options", root.getTagName());
		// By default the root carries the full class name in a type attribute.
		assertEquals(Options.class.getName(), root.getAttribute("type"));
		assertEquals("k1", el(root, "key").getTextContent());
		assertEquals("HI", el(root, "word").getTextContent());
		// The Description comment must come just before note; the loop skips indentation text.
		Node before = el(root, "note").getPreviousSibling();
		while (before.getNodeType() == Node.TEXT_NODE)
			before = before.getPreviousSibling();
		assertEquals(Node.COMMENT_NODE, before.getNodeType());
		assertEquals("the note", before.getNodeValue().trim());
		assertNull(el(root, "remark"));
		assertFalse(root.hasAttribute("remark"));
		// The remark is looked for among the root's non-element children.
		boolean remarkInside = false;
		for (Node c = root.getFirstChild(); c != null; c = c.getNextSibling())
			remarkInside |= c.getNodeType() != Node.ELEMENT_NODE && c.getNodeValue().trim().equals("remark-text");
		assertTrue(remarkInside);
		Options back = new ClassTransformer().from(plain);
		assertEquals("hi!", back.word);

		// Setters return the transformer, so options chain; the comment goes before the root as
		// the document's first child.
		Document d = new ClassTransformer(new Options()).setComment("made by a test").setElementName("opts")
				.suppressTypes().suppressKeys().toDocument();
		assertEquals(Node.COMMENT_NODE, d.getFirstChild().getNodeType());
		assertEquals("made by a test", d.getFirstChild().getNodeValue().trim());
		root = d.getDocumentElement();
		assertEquals("opts", root.getTagName());
		assertFalse(root.hasAttribute("type"));
		// With suppressKeys the key field gets no element, while note still does.
		assertNull(el(root, "key"));
		assertNotNull(el(root, "note"));

		// toString keeps the XML declaration unless suppressXMLDeclaration is set.
		assertTrue(new ClassTransformer(new Options()).toString().startsWith("<?xml"));
		String noDecl = new ClassTransformer(new Options()).suppressXMLDeclaration().toString();
		assertTrue(noDecl.startsWith("<options"), noDecl);
	}

	@Test
	void valuesInFieldsBothWays() throws Exception {
		Kinds k = new Kinds();
		k.color = Color.GREEN;
		k.props.setProperty("p", "q");
		k.map = new HashMap<>(Map.of("k", "v", "k2", "w"));
		// Any fixed millisecond value works; it must come back equal.
		k.when = new Date(1700000000000L);
		k.cls = String.class;
		k.flag = true;
		k.tags.addAll(List.of("x", "y"));
		k.words.addAll(List.of("w1", "w2"));
		k.parts.add(new Item("p", 2));
		k.things = new ArrayList<>(List.of(new Item("t", 3)));
		String xml = new ClassTransformer(k).toString();
		// One tags element for CSV, two word elements with no words wrapper for inline, and one
		// part for the one item.
		assertEquals(1, count(xml, "tags"));
		assertEquals(2, count(xml, "word"));
		assertEquals(0, count(xml, "words"));
		assertEquals(1, count(xml, "part"));
		// Map values carry their type so they can be rebuilt.
		Element value = el(el(parse(xml), "map"), "value");
		assertEquals(String.class.getName(), value.getAttribute("type"));

		Kinds b = new ClassTransformer(Kinds.class).from(xml);
		assertEquals(Color.GREEN, b.color);
		assertEquals(k.props, b.props);
		assertEquals(k.map, b.map);
		assertEquals(String.class, b.cls);
		assertEquals(Boolean.TRUE, b.flag);
		assertEquals(List.of("x", "y"), b.tags);
		assertEquals(List.of("w1", "w2"), b.words);
		assertEquals("p", b.parts.get(0).name);
		assertEquals(2, b.parts.get(0).n);
		assertEquals(1, b.things.size());
		assertEquals("t", b.things.get(0).name);
		assertEquals(k.when, b.when);
	}

	@Test
	void csvAndInlineCollectionsOfEmptyFields() {
		Lists l = new Lists();
		l.tags = List.of("a", "b");
		l.words = List.of("w");
		// The fields start null here, so reading must create the lists.
		Lists b = new ClassTransformer(Lists.class).from(new ClassTransformer(l).toString());
		assertEquals(List.of("a", "b"), b.tags);
		assertEquals(List.of("w"), b.words);
	}

	@Test
	void arraysOfSimpleValuesAndOfObjects() {
		Arrays3 a = new Arrays3();
		a.strings = new String[] { "a", "b" };
		a.ints = new int[] { 3, 4 };
		a.items = new Item[] { new Item("i", 1) };
		// Arrays of strings, primitives and objects must all come back.
		Arrays3 b = new ClassTransformer(Arrays3.class).from(new ClassTransformer(a).toString());
		assertArrayEquals(a.strings, b.strings);
		assertArrayEquals(a.ints, b.ints);
		assertEquals("i", b.items[0].name);
	}

	@Test
	void filesAreRelativeToTheFolderOfTheXmlFile(@TempDir File tmp) throws Exception {
		// Canonical form so the absolute paths read back compare equal to these.
		File dir = tmp.getCanonicalFile();
		File data = new File(dir, "data.txt");
		assertTrue(data.createNewFile());
		FileHolder h = new FileHolder();
		h.file = data;
		h.dir = dir;
		File out = new File(dir, "holder.xml");
		new ClassTransformer(h).to(out);
		Element root = parse(Files.readString(out.toPath()));
		// The file next to the XML is written as its bare name.
		assertEquals("data.txt", el(root, "file").getTextContent());
		// The folder of the XML file itself is written as empty text.
		assertEquals("", el(root, "dir").getTextContent());
		FileHolder b = new ClassTransformer().from(out);
		assertEquals(data, b.file);
		assertEquals(dir, b.dir);
	}

	@Test
	void inlineCollectionsOption() throws Exception {
		Bag bag = new Bag();
		bag.labels.addAll(List.of("a", "b"));
		bag.items.add(new Item("i", 7));
		// Both lists are inlined: two label elements with no labels wrapper, and one item.
		String xml = new ClassTransformer(bag).setInlineCollections().toString();
		assertEquals(2, count(xml, "label"));
		assertEquals(0, count(xml, "labels"));
		assertEquals(1, count(xml, "item"));
		// The reader needs the same option to read the inline layout.
		Bag b = new ClassTransformer(Bag.class).setInlineCollections().from(xml);
		assertEquals(List.of("a", "b"), b.labels);
		assertEquals(7, b.items.get(0).n);
	}

	@Test
	void wholeMapAndListHandedOver() throws Exception {
		HashMap<String, String> map = new HashMap<>(Map.of("a", "1", "b", "2"));
		// A whole map as the root object round-trips to an equal map.
		Map<String, String> mb = new ClassTransformer().from(new ClassTransformer(map).toString());
		assertEquals(map, mb);
		List<Tagged> list = new ArrayList<>(List.of(new Tagged("x"), new Tagged("y")));
		// Each list entry is named by its own tag() result.
		String xml = new ClassTransformer(list).toString();
		assertEquals(1, count(xml, "t-x"));
		assertEquals(1, count(xml, "t-y"));
		List<Tagged> lb = new ClassTransformer().from(xml);
		assertEquals(2, lb.size());
		assertEquals("y", lb.get(1).v);
	}

	@Test
	void secureValidateAndTransformationListener() throws Exception {
		Account acc = new Account();
		acc.name = "a";
		acc.owner = new LocalUser("bob");
		String xml = new ClassTransformer(acc).toString();
		// Without setSecure the owner comes back.
		assertNotNull(((Account) new ClassTransformer().from(xml)).owner);
		ClassTransformer secure = new ClassTransformer();
		secure.setSecure();
		Account b = secure.from(xml);
		assertEquals("a", b.name);
		assertNull(b.owner);

		// n of 1 passes validation; -1 must fail.
		assertEquals(1, ((Checked) new ClassTransformer(Checked.class).from("<checked><n>1</n></checked>")).n);
		assertThrows(TransformerError.class, () -> new ClassTransformer(Checked.class).from("<checked><n>-1</n></checked>"));

		// The listener's attribute appears on the root when written and is handed back when read.
		xml = new ClassTransformer(new Heard()).toString();
		assertEquals("to-xml", parse(xml).getAttribute("heard"));
		assertEquals("to-xml", ((Heard) new ClassTransformer().from(xml)).seen);
	}

	@Test
	void everyToAndFromForm(@TempDir File tmp) throws Exception {
		Item it = new Item("x", 5);
		String xml = new ClassTransformer(it).toString();
		StringWriter w = new StringWriter();
		// Writer, stream and file output must all equal the toString text.
		new ClassTransformer(it).to(w);
		assertEquals(xml, w.toString());
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		new ClassTransformer(it).to(bo);
		assertEquals(xml, bo.toString(StandardCharsets.UTF_8));
		File f = new File(tmp, "item.xml");
		new ClassTransformer(it).to(f);
		assertEquals(xml, Files.readString(f.toPath()));
		Document d = new ClassTransformer(it).toDocument();
		Document holder = XMLUtil.newDocument();
		Element h = holder.createElement("holder");
		holder.appendChild(h);
		// Writing into a given element puts the type attribute on that element.
		new ClassTransformer(it).to(h);
		assertEquals(Item.class.getName(), h.getAttribute("type"));

		// Every input form, down to an element, must give back x and 5.
		List<Item> got = Arrays.asList(new ClassTransformer().from(xml),
				new ClassTransformer().from(new StringReader(xml)),
				new ClassTransformer().from(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))),
				new ClassTransformer().from(f), new ClassTransformer().from(f.toURI().toURL()),
				new ClassTransformer().from(d), new ClassTransformer().from(h));
		for (Item i : got) {
			assertEquals("x", i.name);
			assertEquals(5, i.n);
		}
	}

	/**
	 * Set only by NamedOnly's static initialiser.
	 */
	static boolean namedOnlyInitialised;

	static class NamedOnly {
		static {
			namedOnlyInitialised = true;
		}
	}

	/**
	 * The node name method here is on a field, not on the class.
	 */
	public static class Labelled {
		@XMLNodeNameMethod("label")
		String v;
		public String label() {
			return "v-" + v;
		}
	}

	/**
	 * Run in a child JVM so the default charset can be changed.
	 */
	public static class SaveSample {
		public static void main(String[] args) throws Exception {
			new ClassTransformer(new SampleObject("Zo\u00e9", "Lee", new Date())).to(new File(args[0]));
		}
	}

	@Test
	void typeAttributeMustFitAndNamingInitialisesNothing() {
		String named = " type=\"" + NamedOnly.class.getName() + "\"";
		// A type naming a class other than the expected one is refused, from text and from an
		// element alike.
		assertThrows(TransformerError.class, () -> new ClassTransformer().from("<x" + named + "/>"));
		assertThrows(TransformerError.class, () -> new ClassTransformer().from(parse("<x" + named + "/>")));
		// Inside a Kinds, parts whose type does not fit are expected to be skipped instead of
		// failing.
		Kinds k = new ClassTransformer(Kinds.class).from("<kinds><part" + named + "/><part type=\""
				+ Named.class.getName() + "\"><a>1</a></part><things><item type=\"" + Named.class.getName()
				+ "\"><a>1</a></item></things></kinds>");
		assertTrue(k.parts.isEmpty());
		// things is empty but present, not null.
		assertEquals(List.of(), k.things);
		// Naming a class in a type attribute must not initialise it.
		assertFalse(namedOnlyInitialised);
	}

	@Test
	void wholeListsMapsAndElementsKeepEverything() throws Exception {
		Account acc = new Account();
		acc.owner = new LocalUser("bob");
		ClassTransformer secure = new ClassTransformer();
		secure.setSecure();
		// setSecure also drops owner inside a list handed over whole.
		List<Account> accs = secure.from(new ClassTransformer(new ArrayList<>(List.of(acc))).toString());
		assertNull(accs.get(0).owner);
		HashMap<String, String> map = new HashMap<>(Map.of("a", "1"));
		// A null map value must survive the round trip.
		map.put("b", null);
		assertEquals(map, new ClassTransformer().from(new ClassTransformer(map).toString()));
		Document holder = XMLUtil.newDocument();
		Element h = holder.createElement("h");
		holder.appendChild(h);
		// Writing an element copies its three children into h.
		new ClassTransformer(parse("<a><b/><c/><d/></a>")).to(h);
		assertEquals(3, h.getChildNodes().getLength());
	}

	@Test
	void nodeNameMethodOfAFieldIsAskedForEachInstance() throws Exception {
		for (String v : new String[] { "a", "b" }) {
			Labelled l = new Labelled();
			l.v = v;
			// label() runs per instance, so "v-a" and then "v-b" each appear once.
			assertEquals(1, count(new ClassTransformer(l).toString(), "v-" + v));
		}
	}

	@Test
	void nonAsciiTextIsSavedAsUtf8WhateverTheDefaultCharset(@TempDir File tmp) throws Exception {
		File f = new File(tmp, "sample.xml");
		// The child JVM's default charset is ISO-8859-1, yet the file must hold UTF-8.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=ISO-8859-1", "-cp",
				System.getProperty("java.class.path"), SaveSample.class.getName(), f.getPath()).inheritIO().start();
		// Fails if the child takes more than 60 seconds.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		String xml = Files.readString(f.toPath());
		// Files.readString decodes as UTF-8, so these fragments match only if "é" was written as
		// UTF-8.
		assertTrue(xml.contains("[Zo\u00e9]") && xml.contains("Zo\u00e9 Lee was born"), xml);
	}

	static class Tally {
		Map<String, Integer> counts;
	}

	@Test
	void mapWithoutTypesAndArrayWithANullItem() {
		Tally t = new Tally();
		t.counts = new HashMap<>(Map.of("a", 1, "b", 2));
		// Without type attributes, Integer map values are still rebuilt.
		Tally tb = new ClassTransformer(Tally.class).from(new ClassTransformer(t).suppressTypes().toString());
		assertEquals(t.counts, tb.counts);
		Arrays3 a = new Arrays3();
		// The null item is dropped on reading: {"a", null, "b"} comes back as {"a", "b"}.
		a.strings = new String[] { "a", null, "b" };
		Arrays3 ab = new ClassTransformer(Arrays3.class).from(new ClassTransformer(a).toString());
		assertArrayEquals(new String[] { "a", "b" }, ab.strings);
	}
}
