/*
 * Models one field of a data model as a mutable bean that writes itself to, and reads itself from,
 * a single Field element through StAX, with its optional nested content handled by
 * BaseFieldContent. Enum-valued attributes go out as their XML values and come back through each
 * enum's fromString. Defaults keep writing and reading in step, since structure falls back to
 * PRIMITIVE and depth to 0 when absent. Instances come from a constructor, a copy or the Builder,
 * and equals compares every field.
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
 * A field of a data model: its name, storage, measure and role, whether it holds lists, and its
 * optional content (labels, values, statistics, ...).
 * <p><b>XML Element:</b></p>
 * <pre>
 * {@code
 *  <Field name="..." storage="integer" measure="continuous" role="input" structure="primitive" ...>
 *    <!-- see BaseFieldContent -->
 *  </Field>
 * }
 * </pre>
 * A field that is not a list has structure PRIMITIVE. For a list field, depth is the number of
 * list levels nested inside the outer list (0 for a list of values) and elementCount the number of
 * elements, when fixed.
 */
public class Field implements FormatWriter<XMLStreamWriter>, FormatReader<XMLStreamReader> {

	protected String name;
	protected String displayLabel;
	protected Storage storage;
	protected Measure measure;
	protected Role role;
	protected String subRole;
	protected Integer maxStringLength;
	protected String baseField;
	/**
	 * The default for a new or builder-made field; read also restores it when the attribute is
	 * missing.
	 */
	protected Structure structure = Structure.PRIMITIVE;
	protected Integer elementCount;
	/**
	 * A primitive int, so it is never null; 0 is both the default and the value that write leaves
	 * out.
	 */
	protected int depth;
	protected BaseFieldContent baseFieldContent;

	public Field() {}

	/**
	 * Leaves structure at PRIMITIVE and the other fields null or 0.
	 */
	public Field(String name, Measure measure, Storage storage, Role role) {
		this.name = name;
		this.measure = measure;
		this.storage = storage;
		this.role = role;
	}

	/**
	 * Shallow copy; a null source leaves the defaults.
	 */
	public Field(Field f) {
		if (f != null) {
			name = f.name;
			displayLabel = f.displayLabel;
			storage = f.storage;
			measure = f.measure;
			role = f.role;
			subRole = f.subRole;
			maxStringLength = f.maxStringLength;
			baseField = f.baseField;
			structure = f.structure;
			elementCount = f.elementCount;
			depth = f.depth;
			// Both fields share the same content object, so a change made through one shows
			// through the other.
			baseFieldContent = f.baseFieldContent;
		}
	}

	public String getName() {
		return name;
	}

	public String getDisplayLabel() {
		return displayLabel;
	}

	public Storage getStorage() {
		return storage;
	}

	public Measure getMeasure() {
		return measure;
	}

	public Role getRole() {
		return role;
	}

	public String getSubRole() {
		return subRole;
	}

	public Integer getMaxStringLength() {
		return maxStringLength;
	}

	public String getBaseField() {
		return baseField;
	}

	public Structure getStructure() {
		return structure;
	}

	public Integer getElementCount() {
		return elementCount;
	}

	public int getDepth() {
		return depth;
	}

	public BaseFieldContent getBaseFieldContent() {
		return baseFieldContent;
	}

	@Override
	public void write(XMLStreamWriter xmlwriter) {
		try {
			xmlwriter.writeStartElement("Field");
			XmlUtils.writeIfNotNull(xmlwriter, "name", name);
			XmlUtils.writeIfNotNull(xmlwriter, "displayLabel", displayLabel);
			XmlUtils.writeIfNotNull(xmlwriter, "storage", storage == null ? null : storage.getValue());
			XmlUtils.writeIfNotNull(xmlwriter, "measure", measure == null ? null : measure.getValue());
			XmlUtils.writeIfNotNull(xmlwriter, "role", role == null ? null : role.getValue());
			XmlUtils.writeIfNotNull(xmlwriter, "subRole", subRole);
			XmlUtils.writeIfNotNull(xmlwriter, "maxStringLength", maxStringLength);
			XmlUtils.writeIfNotNull(xmlwriter, "baseField", baseField);
			// A null structure writes no attribute and so reads back as PRIMITIVE; it does not
			// survive a round trip.
			XmlUtils.writeIfNotNull(xmlwriter, "structure", structure == null ? null : structure.getValue());
			XmlUtils.writeIfNotNull(xmlwriter, "elementCount", elementCount);
			// Only a nonzero depth is written, and read treats a missing attribute as 0, so depth
			// round-trips exactly. A list of lists has depth 1 and is written as depth="1".
			if (depth != 0) {
				xmlwriter.writeAttribute("depth", Integer.toString(depth));
			}
			XmlUtils.writeIfNotNull(xmlwriter, baseFieldContent);
			xmlwriter.writeEndElement();
		} catch (Exception e) {
			throw new DataModelException(new LocMsg(Messages.AEQJL0002E, "Field"), e);
		}
	}

	/**
	 * Reads the attributes and the content, and leaves the reader on the Field end tag. A missing
	 * structure attribute means PRIMITIVE.
	 */
	@Override
	public void read(XMLStreamReader reader) {
		// On any other event or element name nothing is read, and the fields keep their values.
		if (reader.isStartElement() && reader.getLocalName().equalsIgnoreCase("Field")) {
			try {
				name = reader.getAttributeValue(null, "name");
				displayLabel = reader.getAttributeValue(null, "displayLabel");
				storage = Storage.fromString(reader.getAttributeValue(null, "storage"));
				measure = Measure.fromString(reader.getAttributeValue(null, "measure"));
				role = Role.fromString(reader.getAttributeValue(null, "role"));
				subRole = reader.getAttributeValue(null, "subRole");
				maxStringLength = XmlUtils.valueOrNull(reader.getAttributeValue(null, "maxStringLength"), Integer.class);
				baseField = reader.getAttributeValue(null, "baseField");
				String _structure = reader.getAttributeValue(null, "structure");
				structure = (_structure != null) ? Structure.fromString(_structure) : Structure.PRIMITIVE;
				elementCount = XmlUtils.valueOrNull(reader.getAttributeValue(null, "elementCount"), Integer.class);
				String _depth = reader.getAttributeValue(null, "depth");
				// A non-numeric value makes parseInt throw NumberFormatException, which the catch
				// below rewraps with the Field read message.
				depth = (_depth != null) ? Integer.parseInt(_depth) : 0;
				// Cleared first so that reading into a reused Field does not keep content from an
				// earlier element.
				baseFieldContent = null;
				// Moves to the next tag: the start of the content element, or the Field end tag
				// for a field with no content.
				reader.nextTag();
				if (reader.isStartElement()) {
					BaseFieldContent content = new BaseFieldContent();
					content.read(reader);
					baseFieldContent = content;
				}
			} catch (Exception e) {
				// Any exception thrown inside the try, including one from the content read, comes
				// out as a single DataModelException naming Field, with the original as its cause.
				throw new DataModelException(new LocMsg(Messages.AEQJL0003E, "Field"), e);
			}
		}
	}

	@Override
	public String toString() {
		// Leaves out displayLabel, subRole, maxStringLength, baseField, elementCount and depth, so
		// two unequal fields can print the same.
		return "Field [name=" + name + ", storage=" + storage + ", measure=" + measure + ", role=" + role
				+ ", structure=" + structure + ", baseFieldContent=" + baseFieldContent + "]";
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, displayLabel, storage, measure, role, subRole, maxStringLength, baseField,
				structure, elementCount, depth, baseFieldContent);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Field)) {
			return false;
		}
		Field o = (Field) obj;
		// Enum fields compare by identity, which is exact for enum constants. Every other field
		// uses Objects.equals, so two nulls match.
		return Objects.equals(name, o.name) && Objects.equals(displayLabel, o.displayLabel)
				&& storage == o.storage && measure == o.measure && role == o.role
				&& Objects.equals(subRole, o.subRole) && Objects.equals(maxStringLength, o.maxStringLength)
				&& Objects.equals(baseField, o.baseField) && structure == o.structure
				&& Objects.equals(elementCount, o.elementCount) && depth == o.depth
				&& Objects.equals(baseFieldContent, o.baseFieldContent);
	}

	/**
	 * Each build() returns a copy, so one builder can be reused for several fields.
	 */
	public static class Builder {
		/**
		 * The one Field this builder changes; it never leaves the builder, since build hands out a
		 * copy.
		 */
		private Field f = new Field();

		public Builder setName(String name) {
			f.name = name;
			return this;
		}

		public Builder setDisplayLabel(String displayLabel) {
			f.displayLabel = displayLabel;
			return this;
		}

		public Builder setStorage(Storage storage) {
			f.storage = storage;
			return this;
		}

		public Builder setMeasure(Measure measure) {
			f.measure = measure;
			return this;
		}

		public Builder setRole(Role role) {
			f.role = role;
			return this;
		}

		public Builder setStructure(Structure structure) {
			f.structure = structure;
			return this;
		}

		public Builder setElementCount(Integer elementCount) {
			f.elementCount = elementCount;
			return this;
		}

		/**
		 * subRole, maxStringLength, baseField, depth and baseFieldContent have no setter here, so
		 * every built field keeps them null or 0.
		 */
		public Field build() {
			return new Field(f);
		}
	}
}
