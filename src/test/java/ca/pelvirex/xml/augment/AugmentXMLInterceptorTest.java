/*
 * Checks that AugmentXMLInterceptor writes the augments of an augmented proxy into one augments
 * element and, after the XML goes out as text and is parsed again, puts the same augments in the
 * same order on a fresh Target. An element with no augments gives back the object passed in,
 * unchanged.
 */
package ca.pelvirex.xml.augment;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import ca.pelvirex.java.augment.Augment;
import ca.pelvirex.java.augment.Augmented;
import ca.pelvirex.java.augment.Augmentor;
import ca.pelvirex.java.proxy.Proxy;
import ca.pelvirex.xml.XMLUtil;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class AugmentXMLInterceptorTest {
	/**
	 * Minimal Proxy whose resolved class is itself, so the restored object can be checked against
	 * Target.class.
	 */
	static class Target implements Proxy<Target> {
		public Class<Target> getResolvedClass() {
			return Target.class;
		}
	}

	/**
	 * Each call builds a new document with an empty "target" root.
	 */
	private static Element root() {
		Document doc = XMLUtil.newDocument();
		doc.appendChild(doc.createElement("target"));
		return doc.getDocumentElement();
	}

	@Test
	void augmentsWrittenAndReadBack() throws Exception {
		// Two nested augment calls; the order "audited" then "versioned" must survive the round
		// trip.
		Augmented augmented = Augmentor.augment(Augmentor.augment(new Target(), new Augment("audited")),
				new Augment("versioned"));
		Element root = root();
		AugmentXMLInterceptor interceptor = new AugmentXMLInterceptor();
		interceptor.onToXML(root, (Proxy<?>) augmented, null);
		// Both augments share one augments element.
		assertEquals(1, root.getElementsByTagName("augments").getLength());
		String xml = XMLUtil.elementToString(root);
		// Reading works on a reparsed document, not on the nodes just written.
		Element read = XMLUtil.loadDocument(new ByteArrayInputStream(xml.getBytes(UTF_8))).getDocumentElement();
		Object back = interceptor.onFromXML(read, new Target(), null);
		// The wrapper returned still reports Target as its resolved class.
		assertEquals(Target.class, ((Proxy<?>) back).getResolvedClass());
		assertEquals(List.of("audited", "versioned"),
				((Augmented) back).getAugments().getAugments().stream().map(Augment::toString).toList());
	}

	@Test
	void elementWithoutAugmentsLeavesTheObjectAsItIs() {
		Target plain = new Target();
		// assertSame: with nothing to restore, no wrapper is made.
		assertSame(plain, new AugmentXMLInterceptor().onFromXML(root(), plain, null));
	}
}
