/*
 * Holds an ordered list of FieldFormat objects and converts it to and from a FieldFormats XML
 * element with StAX. write emits a count attribute equal to the list size, then lets each
 * FieldFormat write itself. read is called on the FieldFormats start tag and fills a fresh
 * FieldFormat for each child. Failures in either direction become a DataModelException with the
 * original exception as cause.
 */
package com.qualara.datamodel;

import com.qualara.datamodel.exceptions.DataModelException;
import com.qualara.datamodel.i18n.Messages;
import com.qualara.utilities.format.FormatReader;
import com.qualara.utilities.format.FormatWriter;
import com.qualara.utilities.i18n.LocMsg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * The formats of a data model, in document order.
 * <p><b>XML Element:</b> {@code <FieldFormats count="n"><FieldFormat>...</FieldFormat>*</FieldFormats>}</p>
 */
public class FieldFormats implements FormatWriter<XMLStreamWriter>, FormatReader<XMLStreamReader> {

	protected List<FieldFormat> fieldFormats = new ArrayList<FieldFormat>();

	public FieldFormats() {}

	public FieldFormats(FieldFormat... fieldFormats) {
		this.fieldFormats.addAll(Arrays.asList(fieldFormats));
	}

	@Override
	public void write(XMLStreamWriter xmlwriter) {
		try {
			xmlwriter.writeStartElement("FieldFormats");
			xmlwriter.writeAttribute("count", Integer.toString(fieldFormats.size()));
			for (FieldFormat f : fieldFormats) {
				f.write(xmlwriter);
			}
			xmlwriter.writeEndElement();
		} catch (Exception e) {
			throw new DataModelException(new LocMsg(Messages.AEQJL0002E, "FieldFormats"), e);
		}
	}

	/**
	 * Reads the FieldFormat children and leaves the reader on the FieldFormats end tag.
	 */
	@Override
	public void read(XMLStreamReader reader) {
		if (reader.isStartElement() && reader.getLocalName().equalsIgnoreCase("FieldFormats")) {
			try {
				// Children are collected in a local list that replaces fieldFormats only after the
				// loop, so a failure part way through keeps the old list; the count attribute is
				// never read back, so the children alone decide the size.
				List<FieldFormat> _formats = new ArrayList<FieldFormat>();
				reader.nextTag();
				while (reader.isStartElement() && reader.getLocalName().equalsIgnoreCase("FieldFormat")) {
					FieldFormat f = new FieldFormat();
					f.read(reader);
					_formats.add(f);
					// Steps past the child just read; the loop ends on the first tag that is not a
					// FieldFormat start tag, normally the FieldFormats end tag.
					reader.nextTag();
				}
				fieldFormats = _formats;
			} catch (Exception e) {
				throw new DataModelException(new LocMsg(Messages.AEQJL0003E, "FieldFormats"), e);
			}
		}
	}

	@Override
	public String toString() {
		return "FieldFormats " + fieldFormats;
	}

	@Override
	public int hashCode() {
		return fieldFormats.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof FieldFormats && fieldFormats.equals(((FieldFormats) obj).fieldFormats);
	}
}
