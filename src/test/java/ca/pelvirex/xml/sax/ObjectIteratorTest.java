/*
 * Checks ObjectIterator, which walks an XML file and returns one object of the given class for
 * each element with the given name. Here the name is item, the element under which the tests
 * expect ClassTransformer.to to write list entries. Files live in a JUnit temporary folder. The
 * comment on the sleep and the check on a thread named sax-iterator show that parsing runs on a
 * separate thread, which hands objects to the caller one at a time. Other tests cover concurrent
 * iterators, parse errors and early abandonment.
 */
package ca.pelvirex.xml.sax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.pelvirex.xml.io.ClassTransformer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.RepeatedTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test runs on its own thread with a five second limit, so a parser and consumer waiting on
 * each other fail the test instead of hanging the build.
 */
@Timeout(value = 5, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ObjectIteratorTest {
	static class Person {
		String firstName;
		String lastName;
		String email;

		Person(String firstName, String lastName, String email) {
			this.firstName = firstName;
			this.lastName = lastName;
			this.email = email;
		}
	}

	static class Team {
		String name;
		Person lead;
		List<Person> members = new ArrayList<>();
	}

	@TempDir
	Path dir;

	/**
	 * Repeated twenty times because the timing between the parsing thread and the consumer can
	 * differ from run to run.
	 */
	@RepeatedTest(20)
	void threeObjectsComeBackInOrderThenTheIteratorEnds() throws Exception {
		List<Person> people = List.of(new Person("fred", "flinstone", "fred@quarry.example"),
				new Person("stanislaw", "lem", "author@books.example"), new Person("asddd", "psdd", "asddd@random.example"));
		File f = dir.resolve("people.xml").toFile();
		new ClassTransformer(new ArrayList<>(people)).to(f);
		ObjectIterator<Person> it = new ObjectIterator<>(Person.class, "item", f);
		for (Person want : people) {
			assertTrue(it.hasNext());
			Person got = it.next();
			assertEquals(want.firstName, got.firstName);
			assertEquals(want.lastName, got.lastName);
			assertEquals(want.email, got.email);
		}
		// After the third object hasNext must be false: the end of the document ends the iteration
		// and is not taken as another item.
		assertFalse(it.hasNext());
	}

	@Test
	void noMatchingElementEndsAtOnce() throws Exception {
		// Only item-list is present, and a name that merely starts with item must not match, so
		// the very first hasNext is false.
		Path f = Files.writeString(dir.resolve("other.xml"), "<people><someone><item-list/></someone></people>");
		assertFalse(new ObjectIterator<Person>(Person.class, "item", f.toFile()).hasNext());
	}

	@Test
	void objectWithNestedElementsIsCapturedWhole() throws Exception {
		List<Team> teams = new ArrayList<>();
		for (String name : List.of("red", "blue")) {
			Team t = new Team();
			t.name = name;
			t.lead = new Person(name + "-lead", "l", "lead@" + name);
			t.members.add(new Person(name + "-1", "a", "one@" + name));
			t.members.add(new Person(name + "-2", "b", "two@" + name));
			teams.add(t);
		}
		File f = dir.resolve("teams.xml").toFile();
		new ClassTransformer(teams).to(f);
		List<Team> back = new ArrayList<>();
		// ObjectIterator is Iterable, so a for-each loop drains it. Exactly two Teams must come
		// back with their lead and members filled, so nested elements stay inside their enclosing
		// object.
		for (Team t : new ObjectIterator<Team>(Team.class, "item", f))
			back.add(t);
		assertEquals(2, back.size());
		for (int i = 0; i < 2; i++) {
			Team want = teams.get(i), got = back.get(i);
			assertEquals(want.name, got.name);
			assertEquals(want.lead.firstName, got.lead.firstName);
			assertEquals(want.lead.email, got.lead.email);
			assertEquals(2, got.members.size());
			for (int m = 0; m < 2; m++) {
				assertEquals(want.members.get(m).firstName, got.members.get(m).firstName);
				assertEquals(want.members.get(m).email, got.members.get(m).email);
			}
		}
	}

	@Test
	void twoIteratorsAtOnceEachGetTheirObjects() throws Exception {
		File f = dir.resolve("people.xml").toFile();
		List<Person> people = List.of(new Person("a", "", ""), new Person("b", "", ""), new Person("c", "", ""));
		new ClassTransformer(new ArrayList<>(people)).to(f);
		ObjectIterator<Person> a = new ObjectIterator<>(Person.class, "item", f);
		ObjectIterator<Person> b = new ObjectIterator<>(Person.class, "item", f);
		// Both iterators are asked hasNext before either is consumed, so two parses of the same
		// file are under way at once.
		assertTrue(a.hasNext() && b.hasNext());
		Thread.sleep(200); // both parsers wait for their first object to be taken
		// b is drained first while a's parser keeps waiting, yet each must still yield all three
		// objects in order and then end.
		for (ObjectIterator<Person> it : List.of(b, a)) {
			for (Person want : people)
				assertEquals(want.firstName, it.next().firstName);
			assertFalse(it.hasNext());
		}
	}

	@Test
	void aParseErrorReachesTheConsumer() throws Exception {
		// The second item is never closed, so the file breaks only after the first object. That
		// object must arrive normally, and the error must then come out of hasNext as a
		// RuntimeException.
		Path f = Files.writeString(dir.resolve("bad.xml"), "<people><item><first-name>a</first-name></item><item>");
		ObjectIterator<Person> it = new ObjectIterator<>(Person.class, "item", f.toFile());
		assertEquals("a", it.next().firstName);
		assertThrows(RuntimeException.class, it::hasNext);
	}

	@Test
	void aConsumerThatStopsEarlyLeavesNoThreadKeepingTheJvmAlive() throws Exception {
		Path f = Files.writeString(dir.resolve("two.xml"), "<people><item/><item/></people>");
		// Only one of two items is taken, so the parser is left waiting. The check passes if every
		// thread named sax-iterator is a daemon, which cannot keep the JVM from exiting, and also
		// if no such thread exists.
		new ObjectIterator<Person>(Person.class, "item", f.toFile()).next();
		for (Thread t : Thread.getAllStackTraces().keySet())
			assertTrue(!t.getName().equals("sax-iterator") || t.isDaemon());
	}
}
