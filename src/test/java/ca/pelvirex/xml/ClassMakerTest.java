/*
 * Runs ClassMaker as a program on a small purchase order sample, compiles the sources it writes
 * with the JDK compiler, loads them in a fresh class loader and checks them by reflection. Each
 * test runs in its own temporary folder; classMaker rewrites order.xml there first and compile
 * builds everything in the given source folder. The checks cover plain classes read back by
 * ClassTransformer, interfaces with getters and setters in a package, superclass and interface
 * options without annotations, fields merged across repeated elements, and refusal of a missing or
 * absent --xml file.
 */
package ca.pelvirex.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.pelvirex.xml.io.ClassTransformer;

import java.io.File;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import test.ca.pelvirex.xml.ProgramsTest;
import test.ca.pelvirex.xml.ProgramsTest.Run;

class ClassMakerTest {
	/**
	 * The sample has an int attribute, a string attribute, a nested element with both an attribute
	 * and a child, numeric text, an empty element and a repeated element, so each kind of
	 * generated field appears at least once.
	 */
	private static final String XML = "<purchase-order id=\"42\" customer=\"Jo\">\n"
			+ "  <ship-to street=\"1 Main St\"><city>Ottawa</city></ship-to>\n"
			+ "  <quantity>3</quantity>\n"
			+ "  <rush/>\n"
			+ "  <line-item sku=\"a1\"/>\n"
			+ "  <line-item sku=\"b2\"/>\n"
			+ "</purchase-order>\n";

	/**
	 * JUnit supplies a new empty folder for each test.
	 */
	@TempDir
	Path dir;

	private Run classMaker(String... args) throws Exception {
		// Rewritten on every call so each run sees the same sample even if a test changed the
		// folder.
		Files.writeString(dir.resolve("order.xml"), XML);
		// Runs ClassMaker's main in dir with these arguments; the result gives the exit code and
		// captured output used by the asserts.
		return ProgramsTest.run(dir, ClassMaker.class.getName(), args);
	}

	private ClassLoader compile(Path src) throws Exception {
		Path out = Files.createDirectories(dir.resolve("classes"));
		// The class path gets the source folder added so one generated source can refer to
		// another, and to library types on the test's own class path.
		List<String> args = new ArrayList<>(List.of("-d", out.toString(), "-cp",
				System.getProperty("java.class.path") + File.pathSeparator + src));
		// Every file in the folder is compiled, including any hand-written file a test put there
		// before running ClassMaker.
		try (Stream<Path> files = Files.list(src)) {
			files.map(Path::toString).forEach(args::add);
		}
		// The system compiler returns 0 on success; the null streams send its messages to the
		// console.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
		// The test's own loader is the parent, so the generated classes resolve library types such
		// as annotations through it.
		return new URLClassLoader(new URL[] { out.toUri().toURL() }, getClass().getClassLoader());
	}

	/**
	 * Reads a field even when it is not public, since generated fields may have any access.
	 */
	private static Object field(Object o, String name) throws Exception {
		var f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	void generatedClassesReadTheSample() throws Exception {
		// Passes the output text as the failure message so a failed run shows ClassMaker's own
		// report.
		Run r = classMaker("--xml", "order.xml", "--out", "gen");
		assertEquals(0, r.code(), r.out());
		Class<?> cls = compile(dir.resolve("gen")).loadClass("PurchaseOrder");
		Object order = new ClassTransformer(cls).from(XML);
		// The id attribute "42" is expected to become an int field, compared here against the
		// boxed Integer 42.
		assertEquals(42, field(order, "id"));
		assertEquals("Jo", field(order, "customer"));
		assertEquals(3, field(order, "quantity"));
		// The empty rush element is expected to map to a boolean that reads back as true.
		assertEquals(true, field(order, "rush"));
		Object shipTo = field(order, "shipTo");
		assertEquals("1 Main St", field(shipTo, "street"));
		assertEquals("Ottawa", field(shipTo, "city"));
		// line-item occurs twice in the sample; the single field is expected to hold the last one,
		// sku "b2".
		assertEquals("b2", field(field(order, "lineItem"), "sku"));
	}

	@Test
	void interfacesWithGettersAndSettersInAPackage() throws Exception {
		// Combines package, interface, getter and setter options in one run.
		Run r = classMaker("--xml", "order.xml", "--out", "gen", "--package", "shop", "--interfaces", "--getters",
				"--setters");
		assertEquals(0, r.code(), r.out());
		ClassLoader cl = compile(dir.resolve("gen"));
		for (String name : List.of("shop.PurchaseOrder", "shop.ShipTo")) {
			Class<?> itf = cl.loadClass(name), impl = cl.loadClass(name + "Impl");
			assertTrue(itf.isInterface());
			assertTrue(itf.isAssignableFrom(impl));
		}
		Class<?> itf = cl.loadClass("shop.PurchaseOrder");
		// rush has the getter name getRush and a primitive boolean return, not isRush.
		assertEquals(boolean.class, itf.getMethod("getRush").getReturnType());
		assertEquals(cl.loadClass("shop.ShipTo"), itf.getMethod("getShipTo").getReturnType());
		itf.getMethod("setQuantity", int.class);
		itf.getMethod("setCustomer", String.class);
		Class<?> impl = cl.loadClass("shop.PurchaseOrderImpl");
		// With getters and setters the implementation keeps its fields non-public.
		assertFalse(Modifier.isPublic(impl.getDeclaredField("customer").getModifiers()));
		// The implementation must have a public no-argument constructor for this call to succeed.
		Object o = impl.getConstructor().newInstance();
		impl.getMethod("setCustomer", String.class).invoke(o, "Jo");
		assertEquals("Jo", impl.getMethod("getCustomer").invoke(o));
	}

	@Test
	void extendsImplementsWithoutAnnotations() throws Exception {
		Files.createDirectories(dir.resolve("gen"));
		// Base is placed in the output folder so compile builds it together with the generated
		// sources.
		Files.writeString(dir.resolve("gen/Base.java"), "public class Base {}\n");
		Run r = classMaker("--xml", "order.xml", "--out", "gen", "--no-annotations", "--extends", "Base",
				"--implements", "java.io.Serializable");
		assertEquals(0, r.code(), r.out());
		Class<?> cls = compile(dir.resolve("gen")).loadClass("PurchaseOrder");
		assertEquals("Base", cls.getSuperclass().getName());
		assertTrue(java.io.Serializable.class.isAssignableFrom(cls));
		// Field-level check that --no-annotations left id, shipTo and rush bare.
		for (String name : List.of("id", "shipTo", "rush"))
			assertEquals(0, cls.getDeclaredField(name).getAnnotations().length, name);
		// Source-level check: no "@" anywhere, so no annotation on the class either.
		assertFalse(Files.readString(dir.resolve("gen/PurchaseOrder.java")).contains("@"));
	}

	@Test
	void aRepeatedElementKeepsTheFieldsOfEachOccurrence() throws Exception {
		// The two item elements carry different children: id and note on one, id and tag on the
		// other.
		Files.writeString(dir.resolve("box.xml"), "<box><item id=\"1\" note=\"a\"/><item id=\"2\"><tag>x</tag></item></box>");
		assertEquals(0, classMaker("--xml", "box.xml", "--out", "gen", "--interfaces", "--getters").code());
		Class<?> item = compile(dir.resolve("gen")).loadClass("ItemImpl");
		// getDeclaredField throws when a field is absent, so the loop fails unless all three
		// fields exist.
		for (String name : List.of("id", "note", "tag"))
			item.getDeclaredField(name);
	}

	@Test
	void refusesAMissingOrAbsentXml() throws Exception {
		// With no --xml the run must fail and print the usage text naming the option.
		Run none = classMaker("--out", "gen");
		assertNotEquals(0, none.code());
		assertTrue(none.out().contains("missing required argument --xml"), none.out());
		assertTrue(none.out().contains("Generates classes from XML"), none.out());
		assertTrue(none.out().contains("File containing xml to create from"), none.out());
		// A named file that does not exist is refused with its name in the message.
		Run absent = classMaker("--xml", "nope.xml", "--out", "gen");
		assertNotEquals(0, absent.code());
		assertTrue(absent.out().contains("file does not exist: nope.xml"), absent.out());
		// The refused run must not have written any class source.
		assertFalse(Files.exists(dir.resolve("gen/PurchaseOrder.java")));
	}
}
