/*
 * Exercises XmlUtils with StAX readers and writers. Child extraction collects same-named direct
 * children through an ElementBuilder, matches names regardless of case and leaves the cursor on
 * the parent's end tag. Single extraction throws on a name mismatch. Null attributes are skipped
 * when writing, and valueOrNull parses text by the target type.
 */
package com.qualara.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.junit.jupiter.api.Test;

public class XmlUtilsTest {

	/**
	 * Reads the id attribute, then nextTag moves the cursor from the element's start tag to its
	 * end tag.
	 */
	private static final XmlUtils.ElementBuilder<String> ID = new XmlUtils.ElementBuilder<String>() {
		@Override
		public String build(XMLStreamReader reader) throws XMLStreamException {
			String id = reader.getAttributeValue(null, "id");
			reader.nextTag();
			return id;
		}
	};

	/**
	 * Skips the document start so that the reader sits on the root element's start tag.
	 */
	private static XMLStreamReader reader(String xml) throws XMLStreamException {
		XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml));
		reader.nextTag();
		return reader;
	}

	@Test
	public void childrenAreReadInOrderAndCursorEndsOnParent() throws XMLStreamException {
		XMLStreamReader reader = reader("<doc><list><item id='a'/><other><item id='x'/></other>"
				+ "<Item id='b'></Item></list><next/></doc>");
		reader.nextTag();
		List<String> ids = XmlUtils.extractElements(reader, "list", "item", ID);
		assertEquals(Arrays.asList("a", "b"), ids);
		// The cursor ends on the end tag of list, which is why one nextTag then reaches next.
		assertTrue(reader.isEndElement());
		assertEquals("list", reader.getLocalName());
		reader.nextTag();
		assertEquals("next", reader.getLocalName());
	}

	@Test
	public void parentDefaultsToCurrentElement() throws XMLStreamException {
		XMLStreamReader reader = reader("<dataflow><connect id='1'/><connect id='2'/></dataflow>");
		// With no parent name, the current element, dataflow, acts as the parent.
		assertEquals(Arrays.asList("1", "2"), XmlUtils.extractElements(reader, "connect", ID));
		assertTrue(reader.isEndElement());
		assertEquals("b", XmlUtils.extractElement(reader("<B id='b'/>"), "b", ID));
		assertThrows(XMLStreamException.class, () -> XmlUtils.extractElement(reader("<c id='c'/>"), "b", ID));
	}

	@Test
	public void attributesWriteAndParseOnlyWhenPresent() throws XMLStreamException {
		StringWriter sw = XmlUtils.newXMLStringWriter();
		XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(sw);
		writer.writeStartElement("s");
		XmlUtils.writeIfNotNull(writer, "mean", Double.valueOf(12.0));
		XmlUtils.writeIfNotNull(writer, "max", null);
		writer.writeEndElement();
		writer.flush();
		assertTrue(sw.toString().startsWith("<s mean=\"12.0\""));
		assertFalse(sw.toString().contains("max"));

		assertEquals(Double.valueOf(12.0), XmlUtils.valueOrNull("12.0", Double.class));
		assertNull(XmlUtils.valueOrNull(null, Integer.class));
		// 3.0 is a valid double but not an Integer, so the parse error propagates instead of
		// giving null.
		assertThrows(NumberFormatException.class, () -> XmlUtils.valueOrNull("3.0", Integer.class));
	}
}
