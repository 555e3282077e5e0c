/*
 * Models a named, ordered list of field names as a FieldGroup XML element with one FieldRef child
 * per name. write refuses a null group name. read is called on the FieldGroup start tag and
 * rebuilds the name and the list in document order. equals and hashCode use both the name and the
 * list, so the order of names matters.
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
import java.util.Objects;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A named group of fields, given by their names.
 * <p><b>XML Element:</b> {@code <FieldGroup name="..."><FieldRef name="..."/>*</FieldGroup>}</p>
 */
public class FieldGroup implements FormatWriter<XMLStreamWriter>, FormatReader<XMLStreamReader> {

	protected String name;
	protected List<String> fieldNames = new ArrayList<String>();

	public FieldGroup() {}

	public FieldGroup(String name, String... fieldNames) {
		this.name = name;
		this.fieldNames.addAll(Arrays.asList(fieldNames));
	}

	@Override
	public void write(XMLStreamWriter xmlwriter) {
		try {
			xmlwriter.writeStartElement("FieldGroup");
			// This DataModelException is caught by the catch below and rethrown as the general
			// write failure, with this one as its cause.
			if (name == null) {
				throw new DataModelException(new LocMsg(Messages.AEQJL0004E, "FieldGroup", "name"));
			}
			xmlwriter.writeAttribute("name", name);
			for (String fieldName : fieldNames) {
				xmlwriter.writeStartElement("FieldRef");
				xmlwriter.writeAttribute("name", fieldName);
				xmlwriter.writeEndElement();
			}
			xmlwriter.writeEndElement();
		} catch (Exception e) {
			throw new DataModelException(new LocMsg(Messages.AEQJL0002E, "FieldGroup"), e);
		}
	}

	/**
	 * Reads the group and leaves the reader on the FieldGroup end tag.
	 */
	@Override
	public void read(XMLStreamReader reader) {
		if (reader.isStartElement() && reader.getLocalName().equalsIgnoreCase("FieldGroup")) {
			try {
				String _name = reader.getAttributeValue(null, "name");
				List<String> _fieldNames = new ArrayList<String>();
				reader.nextTag();
				while (reader.isStartElement() && reader.getLocalName().equalsIgnoreCase("FieldRef")) {
					_fieldNames.add(reader.getAttributeValue(null, "name"));
					// Each FieldRef needs two steps: the first reaches its end tag, the second the
					// next sibling or the FieldGroup end tag. For <FieldGroup name="g"><FieldRef
					// name="a"/><FieldRef name="b"/></FieldGroup> this gives name g and fieldNames
					// [a, b].
					reader.nextTag();
					reader.nextTag();
				}
				// Both fields are assigned only after the loop, so a failed read leaves the
				// previous name and names in place.
				name = _name;
				fieldNames = _fieldNames;
			} catch (Exception e) {
				throw new DataModelException(new LocMsg(Messages.AEQJL0003E, "FieldGroup"), e);
			}
		}
	}

	@Override
	public String toString() {
		return "FieldGroup [name=" + name + ", fieldNames=" + fieldNames + "]";
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, fieldNames);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof FieldGroup)) {
			return false;
		}
		FieldGroup other = (FieldGroup) obj;
		return Objects.equals(name, other.name) && Objects.equals(fieldNames, other.fieldNames);
	}
}
