/*
 * Stores the four bounds of a box, xmin, ymin, xmax and ymax, as nullable Doubles and maps them to
 * the attributes of an empty GeoEnvelope XML element. write passes each bound to
 * XmlUtils.writeIfNotNull. read is called on the GeoEnvelope start tag and turns each attribute
 * back into a Double through XmlUtils.valueOrNull. Nothing compares xmin with xmax or ymin with
 * ymax.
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
 * Bounding box of the geometries of a geographic field.
 * <p><b>XML Element:</b> {@code <GeoEnvelope xmin="..." ymin="..." xmax="..." ymax="..."/>}</p>
 */
public class GeoEnvelope implements FormatWriter<XMLStreamWriter>, FormatReader<XMLStreamReader> {

	protected Double xmin;
	protected Double ymin;
	protected Double xmax;
	protected Double ymax;

	public GeoEnvelope() {}

	/**
	 * This constructor takes primitives, so it always sets all four bounds; the no-argument
	 * constructor leaves them all null.
	 */
	public GeoEnvelope(double xmin, double ymin, double xmax, double ymax) {
		this.xmin = xmin;
		this.ymin = ymin;
		this.xmax = xmax;
		this.ymax = ymax;
	}

	@Override
	public void write(XMLStreamWriter xmlwriter) {
		try {
			xmlwriter.writeStartElement("GeoEnvelope");
			XmlUtils.writeIfNotNull(xmlwriter, "xmin", xmin);
			XmlUtils.writeIfNotNull(xmlwriter, "ymin", ymin);
			XmlUtils.writeIfNotNull(xmlwriter, "xmax", xmax);
			XmlUtils.writeIfNotNull(xmlwriter, "ymax", ymax);
			xmlwriter.writeEndElement();
		} catch (Exception e) {
			throw new DataModelException(new LocMsg(Messages.AEQJL0002E, "GeoEnvelope"), e);
		}
	}

	/**
	 * Reads the bounds and leaves the reader on the GeoEnvelope end tag.
	 */
	@Override
	public void read(XMLStreamReader reader) {
		if (reader.isStartElement() && reader.getLocalName().equalsIgnoreCase("GeoEnvelope")) {
			try {
				// Bounds are assigned one by one, so if a later attribute fails to convert, the
				// earlier bounds already hold their new values.
				xmin = XmlUtils.valueOrNull(reader.getAttributeValue(null, "xmin"), Double.class);
				ymin = XmlUtils.valueOrNull(reader.getAttributeValue(null, "ymin"), Double.class);
				xmax = XmlUtils.valueOrNull(reader.getAttributeValue(null, "xmax"), Double.class);
				ymax = XmlUtils.valueOrNull(reader.getAttributeValue(null, "ymax"), Double.class);
				// One step reaches the end tag, because the element is expected to have no
				// children.
				reader.nextTag();
			} catch (Exception e) {
				throw new DataModelException(new LocMsg(Messages.AEQJL0003E, "GeoEnvelope"), e);
			}
		}
	}

	@Override
	public String toString() {
		return "GeoEnvelope [xmin=" + xmin + ", ymin=" + ymin + ", xmax=" + xmax + ", ymax=" + ymax + "]";
	}

	@Override
	public int hashCode() {
		return Objects.hash(xmin, ymin, xmax, ymax);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof GeoEnvelope)) {
			return false;
		}
		GeoEnvelope o = (GeoEnvelope) obj;
		// Double.equals is used, so NaN equals NaN here while 0.0 and -0.0 differ.
		return Objects.equals(xmin, o.xmin) && Objects.equals(ymin, o.ymin)
				&& Objects.equals(xmax, o.xmax) && Objects.equals(ymax, o.ymax);
	}
}
