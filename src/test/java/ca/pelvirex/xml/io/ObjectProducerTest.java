/*
 * Checks that reading XML back into a Parent with ClassTransformer.from reports a stream of object
 * start, field and object end events, and that the finished objects hold the parsed values. fill
 * builds a Parent, writes it with ClassTransformer.toString and passes that text to read. read
 * collects every event and sets the assign flag on each ObjectStartEvent before storing it. The
 * tests pick events by position, so they depend on the order in which events arrive.
 */
package ca.pelvirex.xml.io;

import static org.junit.jupiter.api.Assertions.*;

import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.java.notify.event.Event;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ObjectProducerTest {
	static class Child {
		String label;
		int n;
	}

	static class Parent {
		Child child;
		@XMLNodeType("attribute")
		String id;
		String name;
		int count;
	}

	/**
	 * Round-trips one fixed Parent with a nested Child, so both tests that use it share the same
	 * input and differ only in assign.
	 */
	private static List<Event> fill(boolean assign) {
		Parent p = new Parent();
		p.id = "p7";
		p.name = "Pat";
		p.count = 3;
		p.child = new Child();
		p.child.label = "kid";
		p.child.n = 2;
		return read(new ClassTransformer(p).toString(), assign);
	}

	private static List<Event> read(String xml, boolean assign) {
		List<Event> events = new ArrayList<>();
		// The listener runs once for each event as it is produced. Setting assign on an
		// ObjectStartEvent here, before that object is filled, decides whether a nested object is
		// stored in its parent's field.
		new ClassTransformer(Parent.class).from(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), (notifier, evt) -> {
			if (evt instanceof ObjectProducer.ObjectStartEvent)
				((ObjectProducer.ObjectStartEvent) evt).assign = assign;
			return events.add(evt);
		});
		return events;
	}

	private static Object ended(Event e) {
		return ((ObjectProducer.EndObjectEvent) e).obj;
	}

	@Test
	void fillsTheObjectFromAStreamAndReportsEachStep() {
		List<Event> events = fill(true);
		// The expected sequence by index is: 0 root start, 1 child field, 2 child end, 3 name
		// field, 4 count field, 5 root end. The list's toString is the failure message.
		assertEquals(6, events.size(), events.toString());
		Parent root = (Parent) ended(events.get(5));
		assertEquals("p7", root.id);
		assertEquals("Pat", root.name);
		assertEquals(3, root.count);
		assertNotNull(root.child);
		assertEquals("kid", root.child.label);
		assertEquals(2, root.child.n);

		// The start event carries the same instance that the last event returns, so a listener
		// sees the object before it is filled.
		ObjectProducer.ObjectStartEvent start = (ObjectProducer.ObjectStartEvent) events.get(0);
		assertSame(root, start.obj);
		ObjectProducer.FieldEvent childSet = (ObjectProducer.FieldEvent) events.get(1);
		assertEquals("child", childSet.fieldMapping.getName());
		assertSame(root, childSet.instance);
		assertSame(root.child, childSet.fieldValue);
		// With assign true, the child field event reports wasSet, and its value is the very Child
		// now held in root.child.
		assertTrue(childSet.wasSet);
		assertSame(root.child, ended(events.get(2)));
		ObjectProducer.FieldEvent name = (ObjectProducer.FieldEvent) events.get(3);
		ObjectProducer.FieldEvent count = (ObjectProducer.FieldEvent) events.get(4);
		assertEquals("Pat", name.fieldValue);
		assertEquals(3, count.fieldValue);
		assertEquals("count", count.fieldMapping.getName());
	}

	@Test
	void nestedObjectIsLeftOffItsParentUnlessAssignIsAsked() {
		// With assign false, the Child is still built and reported in the field event, but
		// root.child stays null while plain fields such as count are still set.
		List<Event> events = fill(false);
		Parent root = (Parent) ended(events.get(events.size() - 1));
		assertNull(root.child);
		ObjectProducer.FieldEvent childEvent = (ObjectProducer.FieldEvent) events.get(1);
		assertFalse(childEvent.wasSet);
		assertEquals("kid", ((Child) childEvent.fieldValue).label);
		assertEquals(3, root.count);
	}

	@Test
	void elementsWithoutFieldAreSkippedAndTextInPiecesIsKeptWhole() {
		// Child has no field for extra, so that element and its inner n are skipped rather than
		// landing in Child.n, which stays 0. The escaped ampersand may split the name text into
		// several chunks, which must be joined into one value.
		List<Event> events = read("<parent><child><extra><n>9</n></extra><label>kid</label></child>"
				+ "<name>Pat &amp; Jo</name><count>3</count></parent>", true);
		// Exactly two objects end, the root and its child, and the skipped extra element yields no
		// third.
		assertEquals(2, events.stream().filter(e -> e instanceof ObjectProducer.EndObjectEvent).count(), events.toString());
		Parent root = (Parent) ended(events.get(events.size() - 1));
		assertEquals("kid", root.child.label);
		assertEquals(0, root.child.n);
		assertEquals("Pat & Jo", root.name);
		assertEquals(3, root.count);
	}
}
