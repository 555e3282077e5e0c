/*
 * Carries an optional mean, variance and coefficient of variation plus an optional
 * DistributionSummary, and maps them to and from a ContinuousStatisticsExt element. write emits
 * the three values as attributes and then the summary as the only child; read parses the
 * attributes and then looks for that one child. Both wrap any failure in a DataModelException
 * naming ContinuousStat, and read sets the fields only after the whole element has parsed.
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
 * <ContinuousStatisticsExt> element: optional mean, variance and coefficient of variation
 * attributes, and an optional DistributionSummary child holding the clusters of the values.
 */
public class ContinuousStat implements FormatWriter<XMLStreamWriter>, FormatReader<XMLStreamReader> {
	// optional
	protected Double mean;
	protected Double variance;
	protected Double coefficientVariation;
	protected DistributionSummary distributionSummary;

	public ContinuousStat() {}

	public ContinuousStat(Double mean, Double variance, Double coefficientVariation, DistributionSummary distributionSummary) {
		this.mean = mean;
		this.variance = variance;
		this.coefficientVariation = coefficientVariation;
		this.distributionSummary = distributionSummary;
	}

	public Double getMean() {
		return mean;
	}

	public Double getVariance() {
		return variance;
	}

	public Double getCoefficientVariation() {
		return coefficientVariation;
	}

	@Override
	public void write(XMLStreamWriter xmlwriter) {
		try {
			// All attributes go out before the child, since a StAX writer can add attributes only
			// while the start tag is still open.
			xmlwriter.writeStartElement("ContinuousStatisticsExt");
			XmlUtils.writeIfNotNull(xmlwriter, "mean", mean);
			XmlUtils.writeIfNotNull(xmlwriter, "variance", variance);
			XmlUtils.writeIfNotNull(xmlwriter, "coefficientVariation", coefficientVariation);
			XmlUtils.writeIfNotNull(xmlwriter, distributionSummary);
			xmlwriter.writeEndElement();
		} catch (Exception e) {
			throw new DataModelException(new LocMsg(Messages.AEQJL0002E, "ContinuousStat"), e);
		}
	}

	/**
	 * Reads the attributes and the optional DistributionSummary, and leaves the reader on the
	 * ContinuousStatisticsExt end tag.
	 */
	@Override
	public void read(XMLStreamReader reader) {
		// If the reader is not on a ContinuousStatisticsExt start tag, in any letter case, the
		// object is left unchanged and no error is raised.
		if (reader.isStartElement() && reader.getLocalName().equalsIgnoreCase("ContinuousStatisticsExt")) {
			try {
				Double _mean = XmlUtils.valueOrNull(reader.getAttributeValue(null, "mean"), Double.class);
				Double _variance = XmlUtils.valueOrNull(reader.getAttributeValue(null, "variance"), Double.class);
				Double _cv = XmlUtils.valueOrNull(reader.getAttributeValue(null, "coefficientVariation"), Double.class);
				DistributionSummary _summary = null;
				// Moves either to the DistributionSummary start tag or, when there is no summary,
				// straight to this element's end tag.
				reader.nextTag();
				if (reader.isStartElement() && reader.getLocalName().equalsIgnoreCase("DistributionSummary")) {
					_summary = new DistributionSummary();
					_summary.read(reader);
					// One more tag is taken after the summary so the reader ends on this element's
					// end tag, given that DistributionSummary.read stops on its own end tag as the
					// read methods here do.
					reader.nextTag();
				}
				// Parsed values wait in locals until here, so an exception earlier leaves every
				// field as it was.
				mean = _mean;
				variance = _variance;
				coefficientVariation = _cv;
				distributionSummary = _summary;
			} catch (Exception e) {
				throw new DataModelException(new LocMsg(Messages.AEQJL0003E, "ContinuousStat"), e);
			}
		}
	}

	@Override
	public String toString() {
		return "ContinuousStat [mean=" + mean + ", variance=" + variance + ", coefficientVariation="
				+ coefficientVariation + ", distributionSummary=" + distributionSummary + "]";
	}

	@Override
	public int hashCode() {
		return Objects.hash(mean, variance, coefficientVariation, distributionSummary);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ContinuousStat)) {
			return false;
		}
		ContinuousStat o = (ContinuousStat) obj;
		// Objects.equals on the boxed Doubles treats two nulls as equal and, like Double.compare,
		// NaN as equal to NaN.
		return Objects.equals(mean, o.mean) && Objects.equals(variance, o.variance)
				&& Objects.equals(coefficientVariation, o.coefficientVariation)
				&& Objects.equals(distributionSummary, o.distributionSummary);
	}
}
