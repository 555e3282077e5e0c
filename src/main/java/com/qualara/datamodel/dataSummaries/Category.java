/*
 * Represents one category of a distribution summary, with a mandatory value and record count and
 * an optional percentage, and maps it to the attributes of an empty Category XML element. write
 * refuses a missing value or count. read is called on the Category start tag, parses the three
 * attributes and steps to the end tag. Equality and hashing use all three fields.
 */
package com.qualara.datamodel.dataSummaries;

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
 * One category of a discrete distribution: its value, record count and optional percentage.
 * <p><b>XML Element:</b> {@code <Category value="..." count="..." percentage="..."/>}</p>
 */
public class Category implements FormatWriter<XMLStreamWriter>, FormatReader<XMLStreamReader> {

	// mandatory
	protected String value;
	protected Long count;

	// optional
	protected Double percentage;

	public Category() {}

	/**
	 * count is a primitive here, so this constructor cannot leave it null; percentage may be null.
	 */
	public Category(String value, long count, Double percentage) {
		this.value = value;
		this.count = count;
		this.percentage = percentage;
	}

	public String getValue() {
		return value;
	}

	public Long getCount() {
		return count;
	}

	public Double getPercentage() {
		return percentage;
	}

	@Override
	public void write(XMLStreamWriter xmlwriter) {
		try {
			xmlwriter.writeStartElement("Category");
			if (value == null || count == null) {
				// When both are null, the message names value. This exception is caught below and
				// becomes the cause of the general write failure.
				throw new DataModelException(new LocMsg(Messages.AEQJL0004E, "Category", value == null ? "value" : "count"));
			}
			xmlwriter.writeAttribute("value", value);
			xmlwriter.writeAttribute("count", Long.toString(count));
			XmlUtils.writeIfNotNull(xmlwriter, "percentage", percentage);
			xmlwriter.writeEndElement();
		} catch (Exception e) {
			throw new DataModelException(new LocMsg(Messages.AEQJL0002E, "Category"), e);
		}
	}

	/**
	 * Reads the attributes and leaves the reader on the Category end tag.
	 */
	@Override
	public void read(XMLStreamReader reader) {
		if (reader.isStartElement() && reader.getLocalName().equalsIgnoreCase("Category")) {
			try {
				value = reader.getAttributeValue(null, "value");
				// A missing count attribute reaches Long.valueOf as null and throws
				// NumberFormatException, which is wrapped as a read failure; by then value has
				// already been replaced. For value="red" count="12" percentage="40.0", the fields
				// become red, 12 and 40.0.
				count = Long.valueOf(reader.getAttributeValue(null, "count"));
				percentage = XmlUtils.valueOrNull(reader.getAttributeValue(null, "percentage"), Double.class);
				reader.nextTag();
			} catch (Exception e) {
				throw new DataModelException(new LocMsg(Messages.AEQJL0003E, "Category"), e);
			}
		}
	}

	@Override
	public String toString() {
		return "Category [value=" + value + ", count=" + count + ", percentage=" + percentage + "]";
	}

	@Override
	public int hashCode() {
		return Objects.hash(value, count, percentage);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Category)) {
			return false;
		}
		Category o = (Category) obj;
		return Objects.equals(value, o.value) && Objects.equals(count, o.count) && Objects.equals(percentage, o.percentage);
	}
}
