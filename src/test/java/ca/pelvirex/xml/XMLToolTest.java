/*
 * Checks XMLTool path lookups on a loaded file and on XMLBuilder output, and checks that XMLUtil
 * save and load keep the elements and path lookups of a document. A path is a slash-separated list
 * of child element names, with a final "@name" for an attribute.
 */
package ca.pelvirex.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

class XMLToolTest {
	@TempDir
	File dir;

	/**
	 * Turns found elements into tag names so lists can be compared directly.
	 */
	private static List<String> names(List<Element> elements) {
		return elements.stream().map(Element::getTagName).collect(Collectors.toList());
	}

	@Test
	void pathLookupsOnLoadedFile() throws Exception {
		File f = new File(dir, "order.xml");
		Files.writeString(f.toPath(), "<order id=\"7\">\n <ship-to city=\"Ottawa\"><street>Main</street></ship-to>\n"
				+ " <items><item>a</item><gift/><item>b</item></items>\n <note/>\n</order>");
		XMLTool tool = new XMLTool(f);
		assertEquals("7", tool.get("@id"));
		assertEquals("Ottawa", tool.get("ship-to/@city"));
		assertEquals("Main", tool.get("ship-to/street"));
		assertEquals("a", tool.get("items/item"));
		// An empty element reads as null rather than an empty string.
		assertNull(tool.get("note"));
		assertNull(tool.get("ship-to/zip"));
		// A missing first step gives null instead of an exception.
		assertNull(tool.get("nothing/street"));
		assertNull(tool.get("ship-to/@zip"));
		assertEquals("Main", tool.getElement("ship-to/street").getTextContent());
		// getElement returns null when the path ends at an attribute.
		assertNull(tool.getElement("ship-to/@city"));
		// Mixed children are kept in document order: item, gift, item.
		assertEquals(List.of("item", "gift", "item"), names(tool.getChildElementsOf("items")));
		// The uppercase filter still matches "item" and drops "gift", so the name filter ignores
		// case.
		assertEquals(List.of("item", "item"), names(tool.getChildElementsOf("items", "ITEM")));
		assertTrue(tool.getChildElementsOf("nothing").isEmpty());

		// The same file rewritten with unbalanced tags must make the constructor throw
		// SAXException.
		Files.writeString(f.toPath(), "<order><open></order>");
		assertThrows(SAXException.class, () -> new XMLTool(f));
	}

	@Test
	void builderOutputReadsBack() throws Exception {
		XMLBuilder b = new XMLBuilder("order");
		b.setAttribute("id", "7");
		b.push("ship-to");
		// The accent and the ampersand test escaping and UTF-8 encoding on the way back in.
		b.setAttribute("city", "Montréal");
		b.addTextElement("street", "Main & 1st");
		// A null text adds nothing and returns null; the lookup of ship-to/zip confirms no element
		// was made.
		assertNull(b.addTextElement("zip", null));
		// Pop is expected to return the enclosing "order" element, so later adds go under the
		// root.
		assertEquals("order", b.pop().getTagName());
		b.add("note");
		b.addTextElement("total", "3");

		XMLTool tool = new XMLTool(new ByteArrayInputStream(b.toString().getBytes(StandardCharsets.UTF_8)));
		assertEquals("7", tool.get("@id"));
		assertEquals("Montréal", tool.get("ship-to/@city"));
		assertEquals("Main & 1st", tool.get("ship-to/street"));
		assertNull(tool.getNode("ship-to/zip"));
		assertNotNull(tool.getElement("note"));
		assertEquals("3", tool.get("total"));
		// total was added after pop, so it sits under order and not under ship-to.
		assertNull(tool.getNode("ship-to/total"));
	}

	@Test
	void savedDocumentLoadsBackWithSameElements() throws Exception {
		XMLBuilder b = new XMLBuilder("order");
		b.push("ship-to");
		b.setAttribute("city", "Montréal");
		b.addTextElement("street", "Main & 1st");
		File f = new File(dir, "saved.xml");
		XMLUtil.saveDocument(b.getDocument(), f);

		Document back = XMLUtil.loadDocument(f);
		assertEquals("order", back.getDocumentElement().getTagName());
		assertEquals("Montréal", XMLUtil.getNodeByPath(back.getDocumentElement(), "ship-to/@city").getNodeValue());
		assertEquals("Main & 1st", XMLUtil.getNodeByPath(back.getDocumentElement(), "ship-to/street").getTextContent());
		assertNull(XMLUtil.getNodeByPath(back.getDocumentElement(), "street"));
		NodeList all = back.getElementsByTagName("*");
		// getElementsByTagName("*") lists elements in document order: order, ship-to, street, so
		// street is at index 2.
		assertEquals(3, all.getLength());
		assertEquals("street", all.item(2).getNodeName());
	}
}
