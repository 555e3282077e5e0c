/*
 * Maps one field's summary to and from a FieldSummary element: a required fieldName and optional
 * valid, invalid and missing counts as attributes, plus optional ContinuousStatisticsExt and
 * DiscreteStatisticsExt children handled by ContinuousStat and DiscreteStat. write checks
 * fieldName, then emits the attributes before the children. read parses the attributes, walks the
 * children up to the FieldSummary end tag, and sets all fields together at the end. Every failure,
 * a missing fieldName included, reaches the caller as a DataModelException naming FieldSummary.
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
 * <FieldSummary> element: the summary of one field, with its valid, invalid and missing record
 * counts and either continuous or discrete statistics.
 */
public class FieldSummary implements FormatWriter<XMLStreamWriter>, FormatReader<XMLStreamReader> {
	// mandatory
	protected String fieldName;

	// optional
	protected Long validCount;
	protected Long invalidCount;
	protected Long missingCount;
	protected ContinuousStat continuousStatisticsExt;
	protected DiscreteStat discreteStatisticsExt;

	public FieldSummary() {}

	public FieldSummary(String fieldName, Long validCount, Long invalidCount, Long missingCount,
			ContinuousStat continuousStatisticsExt, DiscreteStat discreteStatisticsExt) {
		this.fieldName = fieldName;
		this.validCount = validCount;
		this.invalidCount = invalidCount;
		this.missingCount = missingCount;
		this.continuousStatisticsExt = continuousStatisticsExt;
		this.discreteStatisticsExt = discreteStatisticsExt;
	}

	public String getFieldName() {
		return fieldName;
	}

	public Long getValidCount() {
		return validCount;
	}

	public Long getInvalidCount() {
		return invalidCount;
	}

	public Long getMissingCount() {
		return missingCount;
	}

	public ContinuousStat getContinuousStatisticsExt() {
		return continuousStatisticsExt;
	}

	public DiscreteStat getDiscreteStatisticsExt() {
		return discreteStatisticsExt;
	}

	@Override
	public void write(XMLStreamWriter xmlwriter) {
		try {
			xmlwriter.writeStartElement("FieldSummary");
			// The check sits inside the try, so a null fieldName reaches the caller as the write
			// error AEQJL0002E, with the AEQJL0004E exception as its cause.
			if (fieldName == null) {
				throw new DataModelException(new LocMsg(Messages.AEQJL0004E, "FieldSummary", "fieldName"));
			}
			xmlwriter.writeAttribute("fieldName", fieldName);
			// The counts are attributes, so they must come before the statistics children, which
			// close the start tag.
			XmlUtils.writeIfNotNull(xmlwriter, "validCount", validCount);
			XmlUtils.writeIfNotNull(xmlwriter, "invalidCount", invalidCount);
			XmlUtils.writeIfNotNull(xmlwriter, "missingCount", missingCount);
			XmlUtils.writeIfNotNull(xmlwriter, continuousStatisticsExt);
			XmlUtils.writeIfNotNull(xmlwriter, discreteStatisticsExt);
			xmlwriter.writeEndElement();
		} catch (Exception e) {
			throw new DataModelException(new LocMsg(Messages.AEQJL0002E, "FieldSummary"), e);
		}
	}

	/**
	 * Reads the attributes and statistics, and leaves the reader on the FieldSummary end tag.
	 */
	@Override
	public void read(XMLStreamReader reader) {
		if (reader.isStartElement() && reader.getLocalName().equalsIgnoreCase("FieldSummary")) {
			try {
				String _fieldName = reader.getAttributeValue(null, "fieldName");
				// This is also thrown inside the try, so the missing-attribute error arrives
				// wrapped in the AEQJL0003E read error.
				if (_fieldName == null) {
					throw new DataModelException(new LocMsg(Messages.AEQJL0004E, "FieldSummary", "fieldName"));
				}
				// toLong keeps an absent count as null; text that is not a valid long throws
				// NumberFormatException, which is caught below.
				Long _valid = toLong(reader.getAttributeValue(null, "validCount"));
				Long _invalid = toLong(reader.getAttributeValue(null, "invalidCount"));
				Long _missing = toLong(reader.getAttributeValue(null, "missingCount"));
				ContinuousStat _continuous = null;
				DiscreteStat _discrete = null;
				// Moves to the first child start tag or, for a summary without statistics,
				// directly to the FieldSummary end tag, which ends the loop at once.
				reader.nextTag();
				// Each pass starts on a tag: a known child is read up to its end tag, any other
				// tag is passed over, and nextTag advances. For example, with one
				// ContinuousStatisticsExt child: ContinuousStat.read stops on its end tag, nextTag
				// reaches the FieldSummary end tag, and the loop exits. A repeated child of the
				// same kind replaces the earlier one.
				while (!reader.isEndElement() || !reader.getLocalName().equalsIgnoreCase("FieldSummary")) {
					if (reader.isStartElement() && reader.getLocalName().equalsIgnoreCase("ContinuousStatisticsExt")) {
						_continuous = new ContinuousStat();
						_continuous.read(reader);
					} else if (reader.isStartElement() && reader.getLocalName().equalsIgnoreCase("DiscreteStatisticsExt")) {
						_discrete = new DiscreteStat();
						_discrete.read(reader);
					}
					reader.nextTag();
				}
				// Fields change only once the end tag is reached, so a failed read leaves the
				// previous contents intact.
				fieldName = _fieldName;
				validCount = _valid;
				invalidCount = _invalid;
				missingCount = _missing;
				continuousStatisticsExt = _continuous;
				discreteStatisticsExt = _discrete;
			} catch (Exception e) {
				throw new DataModelException(new LocMsg(Messages.AEQJL0003E, "FieldSummary"), e);
			}
		}
	}

	private static Long toLong(String s) {
		return (s != null) ? Long.valueOf(s) : null;
	}

	@Override
	public String toString() {
		return "FieldSummary [fieldName=" + fieldName + ", validCount=" + validCount + ", invalidCount="
				+ invalidCount + ", missingCount=" + missingCount + ", continuousStatisticsExt="
				+ continuousStatisticsExt + ", discreteStatisticsExt=" + discreteStatisticsExt + "]";
	}

	@Override
	public int hashCode() {
		return Objects.hash(fieldName, validCount, invalidCount, missingCount, continuousStatisticsExt, discreteStatisticsExt);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof FieldSummary)) {
			return false;
		}
		FieldSummary o = (FieldSummary) obj;
		return Objects.equals(fieldName, o.fieldName) && Objects.equals(validCount, o.validCount)
				&& Objects.equals(invalidCount, o.invalidCount) && Objects.equals(missingCount, o.missingCount)
				&& Objects.equals(continuousStatisticsExt, o.continuousStatisticsExt)
				&& Objects.equals(discreteStatisticsExt, o.discreteStatisticsExt);
	}
}
