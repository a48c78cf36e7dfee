/*
 * Runs the sample programs as separate java processes in a temporary folder, then checks their
 * exit codes and output. run starts the same JVM with the test's class path, sends stdout and
 * stderr to one log file in that folder, and waits up to 60 seconds; ok additionally requires exit
 * code 0. flat removes whitespace between tags, so XML compares regardless of indentation. Several
 * tests cut output apart at header text the program prints.
 */
package test.ca.pelvirex.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ProgramsTest {
	@TempDir
	Path dir;

	/**
	 * The exit code and the combined stdout and stderr text of one run.
	 */
	public record Run(int code, String out) {
	}

	private Run run(String cls, String... args) throws Exception {
		return run(dir, cls, args);
	}

	/** Starts the class as its users do, a java process in the given folder, and waits for it. */
	public static Run run(Path dir, String cls, String... args) throws Exception {
		// Uses the java launcher under java.home and the current class path, so the child runs the
		// same runtime and compiled classes as the test.
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), cls));
		cmd.addAll(List.of(args));
		Path log = dir.resolve("out.log");
		// Output goes to a file, not a pipe, so the child never blocks on a full pipe buffer while
		// the test waits for it.
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log.toFile())
				.start();
		boolean ended = p.waitFor(60, TimeUnit.SECONDS);
		// On a timeout the process is killed and assertTrue fails with the log as its message,
		// before exitValue is read.
		p.destroyForcibly();
		// Windows line endings are folded to \n so expected texts can use \n.
		String out = Files.readString(log).replace("\r\n", "\n");
		assertTrue(ended, out);
		return new Run(p.exitValue(), out);
	}

	private Run ok(String cls, String... args) throws Exception {
		Run r = run(cls, args);
		assertEquals(0, r.code(), r.out());
		return r;
	}

	private static String flat(String xml) {
		return xml.replaceAll(">\\s+<", "><").trim();
	}

	@Test
	void tutorialWritesReadsAndTimesTheCurrentUser() throws Exception {
		String user = System.getProperty("user.name");
		String xml = ok("test.ca.pelvirex.xml.Tutorial", "toXML").out();
		// The current user's name must appear in CDATA inside local-user, with the user's class
		// given as type.
		assertTrue(flat(xml).contains("<local-user type=\"ca.pelvirex.security.user.LocalUser\"><name><![CDATA[" + user
				+ "]]></name></local-user>"), xml);
		String back = ok("test.ca.pelvirex.xml.Tutorial", "fromXML").out();
		assertTrue(back.contains("user: " + user + "\n"), back);
		String bench = ok("test.ca.pelvirex.xml.Tutorial", "benchmark").out();
		assertTrue(bench.contains("XML of pass 100 created in "), bench);
		assertTrue(bench.contains("Marshalled to XML 100 times with avg time of: "), bench);
	}

	@Test
	void tutorialAnnotationsRenderSampleObject() throws Exception {
		String out = flat(ok("test.ca.pelvirex.xml.Tutorial", "annotations").out());
		// (?s) lets .* cross lines. The age and part of the birth date depend on when and where
		// the test runs, so they are matched by pattern.
		assertTrue(out.matches("(?s).*<a-sample-object age=\"\\d+\" birth-date=\"Mon May 20 [^\"]+ 1974\" "
				+ "type=\"test.ca.pelvirex.xml.SampleObject\"><first-name><!\\[CDATA\\[Jordan]]></first-name>"
				+ "<last-name>Sample</last-name><!\\[CDATA\\[Jordan Sample was born Monday 20 of May, 1974 and is \\d+ "
				+ "years young]]></a-sample-object>.*"), out);
	}

	@Test
	void tutorialWithoutArgumentShowsUsage() throws Exception {
		Run r = run("test.ca.pelvirex.xml.Tutorial");
		assertNotEquals(0, r.code());
		assertTrue(r.out().contains("Usage: java test.ca.pelvirex.xml.Tutorial [toXML|fromXML|benchmark|annotations]"),
				r.out());
	}

	@Test
	void ioTesterPasses() throws Exception {
		assertTrue(ok("test.ca.pelvirex.xml.io.IOTester").out().contains("Passed."));
	}

	@Test
	void ioStresserTransformsAfterIOTester() throws Exception {
		String out = ok("test.ca.pelvirex.xml.io.IOStresser", "2").out();
		// With argument 2, IOStresser's output must contain IOTester's "Passed.", then the line
		// "Validated, doing 6 transforms now.", and finally a timing line.
		assertTrue(out.matches("(?s).*Passed\\..*\nValidated, doing 6 transforms now\\.\n.*\n\\d+ms for run or .*"), out);
	}

	@Test
	void objectIteratorTesterStreamsThreeObjectsInOrder() throws Exception {
		String out = ok("test.ca.pelvirex.xml.sax.ObjectIteratorTester").out();
		assertTrue(Files.exists(dir.resolve("test.xml")));
		// Skips past the first closing test-obj tag (11 characters), then splits on XML
		// declarations so each later document becomes one piece. Pieces without a tag are dropped,
		// leaving the three objects read back.
		String[] read = flat(out.substring(out.indexOf("</test-obj>") + 11)).split("<\\?xml[^>]*\\?>");
		List<String> objs = new ArrayList<>();
		for (String s : read)
			if (s.contains("<"))
				objs.add(s.trim());
		String[][] want = { { "fred", "flinstone", "fred.flinstone@quarry.example" },
				{ "stanislaw", "lem", "author@books.example" }, { "asddd", "psdd", "asddd@randomname.example" } };
		assertEquals(3, objs.size(), out);
		for (int i = 0; i < 3; i++)
			assertEquals("<test-obj type=\"test.ca.pelvirex.xml.sax.TestObj\"><first-name><![CDATA[" + want[i][0]
					+ "]]></first-name><last-name><![CDATA[" + want[i][1] + "]]></last-name><email><![CDATA[" + want[i][2]
					+ "]]></email></test-obj>", objs.get(i));
	}

	@Test
	void passthruKeepsTheDocument() throws Exception {
		String out = ok("test.ca.pelvirex.xml.PassthruXMLTester").out();
		int c = out.indexOf("Created:"), f = out.indexOf("From doc:");
		// The output has three sections headed "Marshalling from:", "Created:" and "From doc:";
		// 17, 8 and 9 are those headers' lengths. All three sections must flatten to the same XML,
		// the last once its XML declaration is removed.
		String from = flat(out.substring(out.indexOf("Marshalling from:") + 17, c));
		assertEquals("<root root-attr=\"true\"><!--this is a comment--><child-one child-attr=\"yep\">this is element text"
				+ "</child-one><child-two><![CDATA[this is cdata string]]></child-two></root>", from);
		assertEquals(from, flat(out.substring(c + 8, f)));
		assertEquals(from, flat(out.substring(f + 9)).replaceFirst("^<\\?xml[^>]*\\?>", ""));
	}

	@Test
	void xmlBuilderTesterBuildsByPushAndPop() throws Exception {
		// TIME values change with every run, so each is replaced by an empty TIME before
		// comparing.
		String out = flat(ok("test.ca.pelvirex.xml.XMLBuilderTester").out()).replaceAll("<TIME>\\d+</TIME>", "<TIME/>");
		String child = "<TIME/><CONTAINED name=\"boo\"/>";
		assertEquals("<ROOT attr=\"test\"><CHILD-0>" + child + "</CHILD-0><CHILD-1>" + child
				+ "</CHILD-1><END>it is</END></ROOT>", out);
	}

	@Test
	void xmlTesterSavesToStandardOutput() throws Exception {
		String out = flat(ok("test.ca.pelvirex.xml.XMLTester").out());
		assertTrue(out.matches("<\\?xml[^>]*\\?><root><test attr=\"val\"/></root>"), out);
	}

	@Test
	void augmentTesterReadsBothAugmentsBack() throws Exception {
		String out = ok("test.ca.pelvirex.xml.augment.AugmentTester").out();
		assertTrue(flat(out).contains("<target><augments type=\"java.util.ArrayList\">"), out);
		// The output must end with both augment names read back, each on its own indented line.
		assertTrue(out.endsWith("Read back:\n  audited\n  versioned\n"), out);
	}
}
