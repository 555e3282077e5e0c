/*
 * Holds the optional number of records summarized over the whole dataset, and maps it to and from
 * an OverallSummaries element with a single recordCount attribute. read matches the element name
 * ignoring case, and both directions wrap failures in DataModelException.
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
 * Summary of the whole dataset: the number of records summarized.
 * <p><b>XML Element:</b> {@code <OverallSummaries recordCount="..."/>}</p>
 */
public class OverallSummaries implements FormatWriter<XMLStreamWriter>, FormatReader<XMLStreamReader> {

	// optional
	protected Long recordCount;

	public OverallSummaries() {}

	public OverallSummaries(Long recordCount) {
		this.recordCount = recordCount;
	}

	@Override
	public void write(XMLStreamWriter xmlwriter) {
		try {
			xmlwriter.writeStartElement("OverallSummaries");
			XmlUtils.writeIfNotNull(xmlwriter, "recordCount", recordCount);
			xmlwriter.writeEndElement();
		} catch (Exception e) {
			throw new DataModelException(new LocMsg(Messages.AEQJL0002E, "OverallSummaries"), e);
		}
	}

	/**
	 * Reads the attributes and leaves the reader on the OverallSummaries end tag.
	 */
	@Override
	public void read(XMLStreamReader reader) {
		// On any other event the call returns without touching recordCount.
		if (reader.isStartElement() && reader.getLocalName().equalsIgnoreCase("OverallSummaries")) {
			try {
				String _recordCount = reader.getAttributeValue(null, "recordCount");
				// An absent attribute gives null; text such as "12x" makes Long.valueOf throw
				// NumberFormatException, which the catch turns into the AEQJL0003E read error.
				recordCount = (_recordCount != null) ? Long.valueOf(_recordCount) : null;
				// The element has no children, so one step lands on its end tag.
				reader.nextTag();
			} catch (Exception e) {
				throw new DataModelException(new LocMsg(Messages.AEQJL0003E, "OverallSummaries"), e);
			}
		}
	}

	@Override
	public String toString() {
		return "OverallSummaries [recordCount=" + recordCount + "]";
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(recordCount);
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof is false for null, so equals(null) is false; two objects with null counts are
		// equal and both hash to 0.
		return obj instanceof OverallSummaries && Objects.equals(recordCount, ((OverallSummaries) obj).recordCount);
	}
}
