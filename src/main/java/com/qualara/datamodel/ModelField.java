/*
 * Holds the single name attribute of a ModelField XML element and writes or reads it with StAX.
 * write refuses a null name. read is called on the ModelField start tag, copies the attribute and
 * steps to the end tag.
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
 * Names the field of a model that this field relates to.
 * <p><b>XML Element:</b> {@code <ModelField name="..."/>}</p>
 */
public class ModelField implements FormatWriter<XMLStreamWriter>, FormatReader<XMLStreamReader> {

	protected String name;

	public ModelField() {}

	public ModelField(String name) {
		this.name = name;
	}

	@Override
	public void write(XMLStreamWriter xmlwriter) {
		try {
			xmlwriter.writeStartElement("ModelField");
			// This exception is caught by the catch below and rethrown as the general write
			// failure, with this one as its cause.
			if (name == null) {
				throw new DataModelException(new LocMsg(Messages.AEQJL0004E, "ModelField", "name"));
			}
			xmlwriter.writeAttribute("name", name);
			xmlwriter.writeEndElement();
		} catch (Exception e) {
			throw new DataModelException(new LocMsg(Messages.AEQJL0002E, "ModelField"), e);
		}
	}

	/**
	 * Reads the name and leaves the reader on the ModelField end tag.
	 */
	@Override
	public void read(XMLStreamReader reader) {
		if (reader.isStartElement() && reader.getLocalName().equalsIgnoreCase("ModelField")) {
			try {
				// An absent name attribute gives null here, which read accepts; only a later write
				// rejects it.
				name = reader.getAttributeValue(null, "name");
				reader.nextTag();
			} catch (Exception e) {
				throw new DataModelException(new LocMsg(Messages.AEQJL0003E, "ModelField"), e);
			}
		}
	}

	@Override
	public String toString() {
		return "ModelField [name=" + name + "]";
	}

	@Override
	public int hashCode() {
		// Objects.hashCode gives 0 for a null name, which matches equals, since equals treats two
		// null names as equal.
		return Objects.hashCode(name);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ModelField && Objects.equals(name, ((ModelField) obj).name);
	}
}
