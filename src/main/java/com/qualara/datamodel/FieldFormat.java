/*
 * Wraps exactly one display format element inside a FieldFormat element. Write delegates to the
 * held format. Read picks one of five format classes from the child element's name and lets it
 * read itself.
 */
package com.qualara.datamodel;

import com.qualara.datamodel.exceptions.DataModelException;
import com.qualara.datamodel.i18n.Messages;
import com.qualara.utilities.format.FormatReader;
import com.qualara.utilities.format.FormatWriter;
import com.qualara.utilities.i18n.LocMsg;

import java.util.Objects;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Defines how the values of a field are displayed: holds one NumberFormat, DateFormat,
 * TimeFormat, StringFormat or DecoratedFormat.
 * <p><b>XML Element:</b> {@code <FieldFormat><NumberFormat .../></FieldFormat>}</p>
 */
public class FieldFormat implements FormatWriter<XMLStreamWriter>, FormatReader<XMLStreamReader> {

	/**
	 * Typed as a writer only, so read needs each class it creates to also be a FormatWriter for
	 * the cast that stores it.
	 */
	protected FormatWriter<XMLStreamWriter> format;

	public FieldFormat() {}

	public FieldFormat(FormatWriter<XMLStreamWriter> format) {
		this.format = format;
	}

	@Override
	public void write(XMLStreamWriter xmlwriter) {
		try {
			xmlwriter.writeStartElement("FieldFormat");
			// The check comes after the start tag is written, so an open FieldFormat element is
			// left behind.
			if (format == null) {
				throw new DataModelException(new LocMsg(Messages.AEQJL0004E, "FieldFormat", "format"));
			}
			format.write(xmlwriter);
			xmlwriter.writeEndElement();
		} catch (Exception e) {
			throw new DataModelException(new LocMsg(Messages.AEQJL0002E, "FieldFormat"), e);
		}
	}

	/**
	 * Reads the format child and leaves the reader on the FieldFormat end tag.
	 */
	@Override
	public void read(XMLStreamReader reader) {
		if (reader.isStartElement() && reader.getLocalName().equalsIgnoreCase("FieldFormat")) {
			try {
				// Moves to the first child. For an empty FieldFormat this is its own end tag,
				// whose name matches no branch and ends in the unknown-element error.
				reader.nextTag();
				String name = reader.getLocalName();
				FormatReader<XMLStreamReader> _format;
				// Names match ignoring case, so numberformat also selects NumberFormat.
				if ("NumberFormat".equalsIgnoreCase(name)) {
					_format = new NumberFormat();
				} else if ("DateFormat".equalsIgnoreCase(name)) {
					_format = new DateFormat();
				} else if ("TimeFormat".equalsIgnoreCase(name)) {
					_format = new TimeFormat();
				} else if ("StringFormat".equalsIgnoreCase(name)) {
					_format = new StringFormat();
				} else if ("DecoratedFormat".equalsIgnoreCase(name)) {
					_format = new DecoratedFormat();
				} else {
					throw new DataModelException(new LocMsg(Messages.AEQJL0007E, "NumberFormat, DateFormat, TimeFormat, StringFormat or DecoratedFormat", name));
				}
				_format.read(reader);
				// Relies on the child's read stopping on its own end tag, as DisplayLabel.read
				// does, so this step lands on the FieldFormat end tag.
				reader.nextTag();
				// Assigned only after a complete read, so a failure leaves any earlier format in
				// place.
				format = (FormatWriter<XMLStreamWriter>) _format;
			} catch (Exception e) {
				throw new DataModelException(new LocMsg(Messages.AEQJL0003E, "FieldFormat"), e);
			}
		}
	}

	@Override
	public String toString() {
		return "FieldFormat [format=" + format + "]";
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(format);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof FieldFormat && Objects.equals(format, ((FieldFormat) obj).format);
	}
}
