/*
 * Base for XML elements whose only content is an optional Values list, such as MissingValues and
 * ValueLabels, which pass their element name to the constructor. write wraps the ValidValues in
 * that element. read is called on the element's start tag and hands any Values child to a new
 * ValidValues.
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
 * An XML element that holds one optional Values list.
 * @see ValidValues
 */
abstract class ValuesElement implements FormatWriter<XMLStreamWriter>, FormatReader<XMLStreamReader> {

	protected ValidValues values;

	private final String element;

	ValuesElement(String element, ValidValues values) {
		this.element = element;
		this.values = values;
	}

	@Override
	public void write(XMLStreamWriter xmlwriter) {
		try {
			xmlwriter.writeStartElement(element);
			XmlUtils.writeIfNotNull(xmlwriter, values);
			xmlwriter.writeEndElement();
		} catch (Exception e) {
			throw new DataModelException(new LocMsg(Messages.AEQJL0002E, element), e);
		}
	}

	/**
	 * Reads the optional Values child and leaves the reader on the element's end tag.
	 */
	@Override
	public void read(XMLStreamReader reader) {
		if (reader.isStartElement() && reader.getLocalName().equalsIgnoreCase(element)) {
			try {
				reader.nextTag();
				// Without a Values child, the first step already lands on the element's end tag,
				// and values keeps whatever it held before rather than being reset to null.
				if (reader.isStartElement() && reader.getLocalName().equalsIgnoreCase("Values")) {
					ValidValues _values = new ValidValues();
					_values.read(reader);
					values = _values;
					reader.nextTag();
				}
			} catch (Exception e) {
				throw new DataModelException(new LocMsg(Messages.AEQJL0003E, element), e);
			}
		}
	}

	@Override
	public String toString() {
		return element + " [values=" + values + "]";
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(values);
	}

	@Override
	public boolean equals(Object obj) {
		// getClass is compared, so a MissingValues never equals a ValueLabels that holds the same
		// values, even though both hash alike.
		return obj != null && obj.getClass() == getClass() && Objects.equals(values, ((ValuesElement) obj).values);
	}
}
