/*
 * Holds optional mode and median strings plus a required DistributionSummary, mapped to a
 * DiscreteStatisticsExt XML element. write puts mode and median out before the nested
 * DistributionSummary and refuses to finish without it. read takes mode and median from the start
 * tag's attributes and requires DistributionSummary as the first child element. Parsing goes
 * through XmlUtils.extractElement, with the result copied into this object; the Builder hands out
 * shallow copies.
 */
package com.qualara.datamodel.dataSummaries;

import com.qualara.datamodel.exceptions.DataModelException;
import com.qualara.datamodel.i18n.Messages;
import com.qualara.utilities.format.FormatReader;
import com.qualara.utilities.format.FormatWriter;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.xml.XmlUtils;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class DiscreteStat implements FormatWriter<XMLStreamWriter>,
		FormatReader<XMLStreamReader> {
	// optional
	protected String mode;

	// optional
	protected String median;

	// mandatory
	protected DistributionSummary distributionSummary;

	public DiscreteStat() {

	}

	/**
	 * Shallow copy: the DistributionSummary instance is shared, not duplicated, and a null
	 * argument leaves every field null.
	 */
	public DiscreteStat(DiscreteStat d) {
		if (d != null) {
			this.mode = d.mode;
			this.median = d.median;
			this.distributionSummary = d.distributionSummary;
		}
	}

	public String getMode() {
		return mode;
	}

	public String getMedian() {
		return median;
	}

	public DistributionSummary getDistributionSummary() {
		return distributionSummary;
	}

	@Override
	public void write(XMLStreamWriter xmlwriter) {
		try {
			xmlwriter.writeStartElement("DiscreteStatisticsExt");
			// Mode and median are written before any child element, which matches read taking them
			// from the start tag's attributes.
			XmlUtils.writeIfNotNull(xmlwriter, "mode", mode);
			XmlUtils.writeIfNotNull(xmlwriter, "median", median);
			// A missing distributionSummary fails only after the start tag and the optional values
			// have gone to the writer. Its AEQJL0004E error is then caught below and rewrapped
			// under AEQJL0002E.
			if (distributionSummary == null)
				throw new DataModelException(new LocMsg(
						Messages.AEQJL0004E, "DiscreteStat",
						"distributionSummary"));
			distributionSummary.write(xmlwriter);
			xmlwriter.writeEndElement();
		} catch (Exception e) {
			throw new DataModelException(new LocMsg(Messages.AEQJL0002E,
					"DiscreteStat"), e);

		}
	}

	@Override
	public void read(XMLStreamReader reader) {
		// Returns silently unless the reader is on a DiscreteStatisticsExt start tag, with the
		// name compared ignoring case.
		if (!reader.isStartElement()
				|| !reader.getLocalName().equalsIgnoreCase(
						"DiscreteStatisticsExt"))
			return;

		try {
			DiscreteStat _discreteStat = XmlUtils.extractElement(reader,
					"DiscreteStatisticsExt",
					new XmlUtils.ElementBuilder<DiscreteStat>() {

						public DiscreteStat build(XMLStreamReader xmlReader)
								throws XMLStreamException {
							// Attributes have to be taken before nextTag moves the cursor off the
							// start tag, and an absent attribute yields null.
							final String _mode = xmlReader.getAttributeValue(
									null, "mode");
							final String _median = xmlReader.getAttributeValue(
									null, "median");
							xmlReader.nextTag();
							// This name check is case-sensitive, unlike the outer one. An empty
							// DiscreteStatisticsExt element lands on its own end tag and is
							// rejected with AEQJL0007E, naming the tag actually found.
							if ("DistributionSummary".equals(xmlReader
									.getLocalName())) {
								final DistributionSummary ds = new DistributionSummary();
								ds.read(xmlReader);
								// An anonymous subclass whose instance initializer sets the
								// fields; only those field values are used, copied into this
								// object below.
								return new DiscreteStat() {
									{
										mode = _mode;
										median = _median;
										distributionSummary = ds;
									}
								};
							} else {
								throw new DataModelException(new LocMsg(
										Messages.AEQJL0007E,
										"DistributionSummary", xmlReader
												.getLocalName()));
							}
						}
					});
			mode = _discreteStat.mode;
			median = _discreteStat.median;
			distributionSummary = _discreteStat.distributionSummary;
		} catch (Exception e) {
			// All parse failures, including the AEQJL0007E above, are rewrapped under AEQJL0003E.
			throw new DataModelException(new LocMsg(Messages.AEQJL0003E,
					"DiscreteStat"), e);
		}
	}

	@Override
	public String toString() {
		return "DiscreteStat [mode=" + mode + ", median=" + median
				+ ", distributionSummary=" + distributionSummary + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((distributionSummary == null) ? 0 : distributionSummary
						.hashCode());
		result = prime * result + ((median == null) ? 0 : median.hashCode());
		result = prime * result + ((mode == null) ? 0 : mode.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof DiscreteStat))
			return false;
		DiscreteStat other = (DiscreteStat) obj;
		if (distributionSummary == null) {
			if (other.distributionSummary != null)
				return false;
		} else if (!distributionSummary.equals(other.distributionSummary))
			return false;
		if (median == null) {
			if (other.median != null)
				return false;
		} else if (!median.equals(other.median))
			return false;
		if (mode == null) {
			if (other.mode != null)
				return false;
		} else if (!mode.equals(other.mode))
			return false;
		return true;
	}

	/**
	 * build copies the field references into a new object. Building without a distributionSummary
	 * succeeds; the gap only shows when write is called.
	 */
	public static class Builder {
		private DiscreteStat f = new DiscreteStat();

		public Builder() {

		}

		public Builder setMode(String mode) {
			f.mode = mode;
			return this;
		}

		public Builder setMedian(String median) {
			f.median = median;
			return this;
		}

		public Builder setDistributionSummary(
				DistributionSummary distributionSummary) {
			f.distributionSummary = distributionSummary;
			return this;
		}

		public DiscreteStat build() {
			return new DiscreteStat(f);
		}
	}
}
