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
 * Associates values of a discrete field with labels; each value's displayLabel is its label.
 * <p><b>XML Element:</b> {@code <ValueLabels><Values>...</Values></ValueLabels>}</p>
 * @see ValidValues
 */
public class ValueLabels implements FormatWriter<XMLStreamWriter>, FormatReader<XMLStreamReader> {

	protected ValidValues values;

	public ValueLabels() {}

	public ValueLabels(ValidValues values) {
		this.values = values;
	}

	@Override
	public void write(XMLStreamWriter xmlwriter) {
		try {
			xmlwriter.writeStartElement("ValueLabels");
			XmlUtils.writeIfNotNull(xmlwriter, values);
			xmlwriter.writeEndElement();
		} catch (Exception e) {
			throw new DataModelException(new LocMsg(Messages.AEQJL0002E, "ValueLabels"), e);
		}
	}

	/**
	 * Reads the optional Values child and leaves the reader on the ValueLabels end tag.
	 */
	@Override
	public void read(XMLStreamReader reader) {
		if (reader.isStartElement() && reader.getLocalName().equalsIgnoreCase("ValueLabels")) {
			try {
				reader.nextTag();
				if (reader.isStartElement() && reader.getLocalName().equalsIgnoreCase("Values")) {
					ValidValues _values = new ValidValues();
					_values.read(reader);
					values = _values;
					reader.nextTag();
				}
			} catch (Exception e) {
				throw new DataModelException(new LocMsg(Messages.AEQJL0003E, "ValueLabels"), e);
			}
		}
	}

	@Override
	public String toString() {
		return "ValueLabels [values=" + values + "]";
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(values);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ValueLabels && Objects.equals(values, ((ValueLabels) obj).values);
	}
}
