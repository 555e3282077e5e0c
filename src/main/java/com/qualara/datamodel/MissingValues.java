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
 * Defines a set of user-defined missing values of a field.
 * <p><b>XML Element:</b> {@code <MissingValues><Values>...</Values></MissingValues>}</p>
 * @see ValidValues
 */
public class MissingValues implements FormatWriter<XMLStreamWriter>, FormatReader<XMLStreamReader> {

	protected ValidValues values;

	public MissingValues() {}

	public MissingValues(ValidValues values) {
		this.values = values;
	}

	@Override
	public void write(XMLStreamWriter xmlwriter) {
		try {
			xmlwriter.writeStartElement("MissingValues");
			XmlUtils.writeIfNotNull(xmlwriter, values);
			xmlwriter.writeEndElement();
		} catch (Exception e) {
			throw new DataModelException(new LocMsg(Messages.AEQJL0002E, "MissingValues"), e);
		}
	}

	/**
	 * Reads the optional Values child and leaves the reader on the MissingValues end tag.
	 */
	@Override
	public void read(XMLStreamReader reader) {
		if (reader.isStartElement() && reader.getLocalName().equalsIgnoreCase("MissingValues")) {
			try {
				reader.nextTag();
				if (reader.isStartElement() && reader.getLocalName().equalsIgnoreCase("Values")) {
					ValidValues _values = new ValidValues();
					_values.read(reader);
					values = _values;
					reader.nextTag();
				}
			} catch (Exception e) {
				throw new DataModelException(new LocMsg(Messages.AEQJL0003E, "MissingValues"), e);
			}
		}
	}

	@Override
	public String toString() {
		return "MissingValues [values=" + values + "]";
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(values);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof MissingValues && Objects.equals(values, ((MissingValues) obj).values);
	}
}
