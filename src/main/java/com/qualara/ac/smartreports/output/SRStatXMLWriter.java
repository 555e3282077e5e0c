/*
 * Writes a smart reports run as a StatXML document through a caller-supplied XMLStreamWriter. The
 * caller sets the ranked report lists with the add methods and then calls buildStatXML once. That
 * method writes the SmartReports header attributes, then the parameters, then a Summary of the
 * report counts, then one element per report list. Whether the target is categorical decides the
 * test name written for every report and whether etaSquare is written.
 */
package com.qualara.ac.smartreports.output;

import com.qualara.ac.acmath.accumstats.AccumStats4InteractTests;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.smartreports.computations.TabularReportRank;
import com.qualara.ac.smartreports.settings.SRSettings;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datamodel.DataModel;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the ranked reports of a smart reports run as StatXML: the parameters, the numbers of
 * reports, and for each kept report its fields, test, statistic, degrees of freedom and p-value.
 */
public class SRStatXMLWriter {

	private final XMLStreamWriter writer;
	private final VarList varList;
	private final Parameters parameters;
	private final SRSettings settings;
	/**
	 * Indexed as one-way, two-way and more-two-way; neither this array nor numEligibleReports may
	 * have more than three entries, because the index also selects the attribute prefix from
	 * kinds.
	 */
	private final int[] numTotalReports;
	private final int[] numEligibleReports;
	private List<AccumStats4InteractTests> oneWay = new ArrayList<AccumStats4InteractTests>();
	private List<AccumStats4InteractTests> twoWay = new ArrayList<AccumStats4InteractTests>();
	/**
	 * Null means no MoreTwoWayReports element is written, whereas an empty one-way or two-way list
	 * still writes an empty element.
	 */
	private List<AccumStats4InteractTests> moreTwoWay = null;

	public SRStatXMLWriter(XMLStreamWriter writer, VarList varList, Parameters parameters, SRSettings settings,
			DataModel dataModel, int[] numTotalReports, int[] numEligibleReports) {
		this.writer = writer;
		this.varList = varList;
		this.parameters = parameters;
		this.settings = settings;
		this.numTotalReports = numTotalReports;
		this.numEligibleReports = numEligibleReports;
	}

	public void addOneWayReports(List<AccumStats4InteractTests> reports) {
		// Replaces any list set before rather than appending to it, and keeps the caller's list
		// itself.
		oneWay = reports;
	}

	public void addTwoWayReports(List<AccumStats4InteractTests> reports) {
		twoWay = reports;
	}

	public void addMoreTwoWayReports(List<AccumStats4InteractTests> reports) {
		moreTwoWay = reports;
	}

	public void buildStatXML() throws XMLStreamException {
		// A target that is not categorical selects the F test and adds etaSquare to each report;
		// otherwise the test is a likelihood-ratio chi-square.
		boolean cont = !varList.getVar(settings.getFieldSettings().getTargetIndex()).isCategorical();
		writer.writeStartDocument();
		writer.writeStartElement("StatXML");
		writer.writeStartElement("SmartReports");
		writer.writeAttribute("target", varList.getVar(settings.getFieldSettings().getTargetIndex()).getName());
		writer.writeAttribute("targetType", cont ? "continuous" : "categorical");
		writer.writeAttribute("sigLevel", Double.toString(settings.getBaseSettings().getSigLevel()));
		parameters.write(writer);
		writer.writeStartElement("Summary");
		String[] kinds = { "oneWay", "twoWay", "moreTwoWay" };
		// For example, numTotalReports {4, 6} writes oneWayTotal="4" and twoWayTotal="6".
		for (int i = 0; i < numTotalReports.length; i++) {
			writer.writeAttribute(kinds[i] + "Total", Integer.toString(numTotalReports[i]));
		}
		for (int i = 0; i < numEligibleReports.length; i++) {
			writer.writeAttribute(kinds[i] + "Eligible", Integer.toString(numEligibleReports[i]));
		}
		writer.writeEndElement();
		writeReports("OneWayReports", oneWay, cont);
		writeReports("TwoWayReports", twoWay, cont);
		if (moreTwoWay != null) {
			writeReports("MoreTwoWayReports", moreTwoWay, cont);
		}
		// Closes SmartReports and then StatXML, matching the two start elements opened above.
		writer.writeEndElement();
		writer.writeEndElement();
		writer.writeEndDocument();
	}

	private void writeReports(String name, List<AccumStats4InteractTests> reports, boolean cont)
			throws XMLStreamException {
		writer.writeStartElement(name);
		// Ranks start at 1 and follow the list order, so each list must already be sorted by rank.
		int rank = 0;
		for (AccumStats4InteractTests r : reports) {
			writer.writeStartElement("Report");
			writer.writeAttribute("rank", Integer.toString(++rank));
			StringBuilder fields = new StringBuilder();
			for (int f : r.getFactors()) {
				// Field names are joined with commas in factor order, e.g. "age,region" for a
				// two-way report.
				fields.append(fields.length() == 0 ? "" : ",").append(varList.getVar(f).getName());
			}
			writer.writeAttribute("fields", fields.toString());
			writer.writeAttribute("test", cont ? "F" : "likelihoodRatioChiSquare");
			// A missing value leaves its attribute out rather than writing a placeholder.
			XMLHelper.writeAttributeIfNotMissing(writer, "statistic", r.getStatistic());
			XMLHelper.writeAttributeIfNotMissing(writer, "df1", r.getDf1());
			XMLHelper.writeAttributeIfNotMissing(writer, "df2", r.getDf2());
			XMLHelper.writeAttributeIfNotMissing(writer, "pValue", r.getPValue());
			if (cont) {
				XMLHelper.writeAttributeIfNotMissing(writer, "etaSquare", TabularReportRank.etaSquare(r));
			}
			writer.writeEndElement();
		}
		writer.writeEndElement();
	}
}
