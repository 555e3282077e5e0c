package com.qualara.xml;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import com.qualara.utilities.format.FormatWriter;

/**
 * Helpers for reading and writing the framework's XML forms with StAX.
 * <p>
 * Reading follows one cursor rule: a reader of an element starts on its start tag and leaves the
 * cursor on its end tag. Element names are matched without regard to case.
 */
public class XmlUtils {

	/**
	 * Builds one object from the element the reader is on.
	 */
	public interface ElementBuilder<T> {
		/**
		 * Called with the reader on the element's start tag; returns with it on the end tag.
		 */
		T build(XMLStreamReader reader) throws XMLStreamException;
	}

	private XmlUtils() {
	}

	/**
	 * External entities are turned off, and every entity is resolved to empty content. As a
	 * result, parsing never fetches outside resources.
	 */
	public static XMLInputFactory newInputFactory() {
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		factory.setXMLResolver((publicID, systemID, baseURI, namespace) -> new ByteArrayInputStream(new byte[0]));
		return factory;
	}

	/**
	 * @return a DOM parser factory that reads no external entities and no external DTD; a document
	 *         with a DOCTYPE still parses
	 */
	public static DocumentBuilderFactory newDocumentBuilderFactory() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return factory;
	}

	/**
	 * @return a writer to hand to an XMLStreamWriter whose text is read back with toString
	 */
	public static StringWriter newXMLStringWriter() {
		return new StringWriter();
	}

	/**
	 * Writes the attribute only when the value is not null, as the value's toString.
	 */
	public static void writeIfNotNull(XMLStreamWriter writer, String name, Object value)
			throws XMLStreamException {
		if (value != null) {
			writer.writeAttribute(name, value.toString());
		}
	}

	/**
	 * Writes the element of the given part only when the part is not null.
	 */
	public static void writeIfNotNull(XMLStreamWriter writer, FormatWriter<XMLStreamWriter> part) {
		if (part != null) {
			part.write(writer);
		}
	}

	/**
	 * Parses an attribute text with the type's static valueOf(String), such as Double.valueOf.
	 * 
	 * @return null for null text
	 * @throws NumberFormatException or the other exception that valueOf throws on bad text
	 */
	public static <T> T valueOrNull(String text, Class<T> type) {
		if (text == null) {
			return null;
		}
		try {
			return type.cast(type.getMethod("valueOf", String.class).invoke(null, text));
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RuntimeException) {
				throw (RuntimeException) e.getCause();
			}
			throw new IllegalArgumentException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(type.getName() + " has no valueOf(String)", e);
		}
	}

	/**
	 * Builds the element the reader is on, which must be named elementName.
	 */
	public static <T> T extractElement(XMLStreamReader reader, String elementName,
			ElementBuilder<T> builder) throws XMLStreamException {
		if (!reader.isStartElement() || !reader.getLocalName().equalsIgnoreCase(elementName)) {
			throw new XMLStreamException("Element " + elementName + " expected", reader.getLocation());
		}
		return builder.build(reader);
	}

	/**
	 * Builds every childName child of the element the reader is on, in document order. Children
	 * of other names are passed over. Returns with the reader on the parent's end tag.
	 */
	public static <T> List<T> extractElements(XMLStreamReader reader, String childName,
			ElementBuilder<T> builder) throws XMLStreamException {
		if (!reader.isStartElement()) {
			throw new XMLStreamException("Start of an element expected", reader.getLocation());
		}
		return extractElements(reader, reader.getLocalName(), childName, builder);
	}

	/**
	 * Builds every childName child of the parentName element the reader is on, in document
	 * order. Children of other names are passed over. Returns with the reader on the parent's end
	 * tag.
	 */
	public static <T> List<T> extractElements(XMLStreamReader reader, String parentName,
			String childName, ElementBuilder<T> builder) throws XMLStreamException {
		List<T> result = new ArrayList<T>();
		while (true) {
			int event = reader.nextTag();
			if (event == XMLStreamConstants.END_ELEMENT
					&& reader.getLocalName().equalsIgnoreCase(parentName)) {
				return result;
			}
			if (event == XMLStreamConstants.START_ELEMENT
					&& reader.getLocalName().equalsIgnoreCase(childName)) {
				result.add(builder.build(reader));
			} else if (event == XMLStreamConstants.START_ELEMENT) {
				skipElement(reader);
			}
		}
	}

	/**
	 * Moves the reader from an element's start tag to its matching end tag.
	 */
	public static void skipElement(XMLStreamReader reader) throws XMLStreamException {
		int depth = 1;
		while (depth > 0) {
			int event = reader.next();
			if (event == XMLStreamConstants.START_ELEMENT) {
				depth++;
			} else if (event == XMLStreamConstants.END_ELEMENT) {
				depth--;
			}
		}
	}
}
