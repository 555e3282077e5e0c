/*
 * Holds one interval of a distribution as min, max and record count, and writes or reads it as an
 * empty Cluster element with three attributes. Double.toString and Long.toString produce text that
 * parseDouble and parseLong accept, so values including NaN and infinities survive a write and
 * read round trip. Any StAX or parse failure is rethrown as a DataModelException naming Cluster.
 */
package com.qualara.datamodel.dataSummaries;

import com.qualara.datamodel.exceptions.DataModelException;
import com.qualara.datamodel.i18n.Messages;
import com.qualara.utilities.format.FormatReader;
import com.qualara.utilities.format.FormatWriter;
import com.qualara.utilities.i18n.LocMsg;

import java.util.Objects;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * One interval of a continuous distribution: its bounds and record count.
 * <p><b>XML Element:</b> {@code <Cluster min="..." max="..." count="..."/>}</p>
 */
public class Cluster implements FormatWriter<XMLStreamWriter>, FormatReader<XMLStreamReader> {

	protected double min;
	protected double max;
	protected long count;

	public Cluster() {}

	public Cluster(double min, double max, long count) {
		this.min = min;
		this.max = max;
		this.count = count;
	}

	@Override
	public void write(XMLStreamWriter xmlwriter) {
		try {
			xmlwriter.writeStartElement("Cluster");
			xmlwriter.writeAttribute("min", Double.toString(min));
			xmlwriter.writeAttribute("max", Double.toString(max));
			xmlwriter.writeAttribute("count", Long.toString(count));
			xmlwriter.writeEndElement();
		} catch (Exception e) {
			throw new DataModelException(new LocMsg(Messages.AEQJL0002E, "Cluster"), e);
		}
	}

	/**
	 * Reads the attributes and leaves the reader on the Cluster end tag.
	 */
	@Override
	public void read(XMLStreamReader reader) {
		// Does nothing unless the reader is on a Cluster start tag, matched ignoring case. A
		// missing attribute reaches parseDouble or parseLong as null and, like malformed text,
		// ends in the DataModelException below.
		if (reader.isStartElement() && reader.getLocalName().equalsIgnoreCase("Cluster")) {
			try {
				min = Double.parseDouble(reader.getAttributeValue(null, "min"));
				max = Double.parseDouble(reader.getAttributeValue(null, "max"));
				count = Long.parseLong(reader.getAttributeValue(null, "count"));
				// For the empty element that write produces, this moves straight to its end tag.
				reader.nextTag();
			} catch (Exception e) {
				throw new DataModelException(new LocMsg(Messages.AEQJL0003E, "Cluster"), e);
			}
		}
	}

	@Override
	public String toString() {
		return "Cluster [min=" + min + ", max=" + max + ", count=" + count + "]";
	}

	@Override
	public int hashCode() {
		return Objects.hash(min, max, count);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Cluster)) {
			return false;
		}
		Cluster o = (Cluster) obj;
		// Double.compare makes NaN equal to NaN and 0.0 unequal to -0.0, which agrees with the
		// boxed Double hashing in hashCode.
		return Double.compare(min, o.min) == 0 && Double.compare(max, o.max) == 0 && count == o.count;
	}
}
