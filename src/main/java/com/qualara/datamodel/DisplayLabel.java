/*
 * Holds one display label with an optional language and moves it to and from a single XML element
 * as attributes through StAX. Read accepts a missing label, but write refuses one.
 */
package com.qualara.datamodel;

import com.qualara.datamodel.exceptions.DataModelException;
import com.qualara.datamodel.i18n.Messages;
import com.qualara.utilities.format.FormatReader;
import com.qualara.utilities.format.FormatWriter;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.xml.XmlUtils;

import java.util.Objects;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A label shown in output views instead of the field name, optionally for one language.
 * <p><b>XML Element:</b> {@code <DisplayLabel label="..." lang="..."/>}</p>
 */
public class DisplayLabel implements FormatWriter<XMLStreamWriter>, FormatReader<XMLStreamReader> {

	protected String label;
	protected String lang;

	public DisplayLabel() {}

	public DisplayLabel(String label, String lang) {
		this.label = label;
		this.lang = lang;
	}

	@Override
	public void write(XMLStreamWriter xmlwriter) {
		try {
			xmlwriter.writeStartElement("DisplayLabel");
			// The start tag is already written when a null label is found here, so the writer is
			// left inside an open DisplayLabel element.
			if (label == null) {
				throw new DataModelException(new LocMsg(Messages.AEQJL0004E, "DisplayLabel", "label"));
			}
			xmlwriter.writeAttribute("label", label);
			XmlUtils.writeIfNotNull(xmlwriter, "lang", lang);
			xmlwriter.writeEndElement();
		} catch (Exception e) {
			throw new DataModelException(new LocMsg(Messages.AEQJL0002E, "DisplayLabel"), e);
		}
	}

	/**
	 * Reads the attributes and leaves the reader on the DisplayLabel end tag.
	 */
	@Override
	public void read(XMLStreamReader reader) {
		// On any other event or element name the method does nothing, and the fields keep their
		// values.
		if (reader.isStartElement() && reader.getLocalName().equalsIgnoreCase("DisplayLabel")) {
			try {
				label = reader.getAttributeValue(null, "label");
				lang = reader.getAttributeValue(null, "lang");
				// For the empty element this moves to its end tag. An element with child elements
				// would leave the reader on the first child's start tag instead.
				reader.nextTag();
			} catch (Exception e) {
				throw new DataModelException(new LocMsg(Messages.AEQJL0003E, "DisplayLabel"), e);
			}
		}
	}

	@Override
	public String toString() {
		return "DisplayLabel [label=" + label + ", lang=" + lang + "]";
	}

	@Override
	public int hashCode() {
		return Objects.hash(label, lang);
	}

	@Override
	public boolean equals(Object obj) {
		// Uses instanceof, so a subclass instance with the same label and lang counts as equal.
		if (!(obj instanceof DisplayLabel)) {
			return false;
		}
		DisplayLabel other = (DisplayLabel) obj;
		return Objects.equals(label, other.label) && Objects.equals(lang, other.lang);
	}
}
