/*
 * Runs the descriptives and update dataset summaries jobs through RunStream.run into a JUnit
 * temporary folder. The descriptives statistics are read back from StatXML with DOM and XPath,
 * where concat joins several attributes into one string so that a single assertEquals checks them
 * together. The merged summaries are checked as text in the data model file written next to the
 * output CSV. Failing runs must throw a LocException itself, not a wrapped one, and only its
 * message code is compared.
 */
package com.qualara.analyticframework.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.utilities.i18n.LocException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * The descriptives and update dataset summaries jobs run through the start on the shipped
 * examples.
 */
class DescriptivesJobsIT {

	@TempDir
	Path out;

	@Test
	void descriptivesWritesTheStatisticsOfEachField() throws Exception {
		RunStream.run(new String[] { "examples/descriptives/stream.xml", out.toString(), "desc=examples/descriptives/input.csv" });
		// The StatXML file lands in a subfolder named after the node, desc.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(out.resolve("desc/StatXML.xml").toFile());
		// x: 1..5 and one missing, mean 3, variance 10 / 4; c: a 3, b 2, chi-square 0.5 / 2.5; y by c:
		// a (2, 6, 10) and b (4, 8) both mean 6
		assertEquals("5.0 1.0 3.0 2.5 1.5 4.5", get(doc, "concat(//Descriptives/Field[@name='x']/@valid, ' ', "
				+ "//Descriptives/Field[@name='x']/@missing, ' ', //Descriptives/Field[@name='x']/@mean, ' ', "
				+ "//Descriptives/Field[@name='x']/@variance, ' ', //Field[@name='x']/Percentile[@percent='25.0']/@value, ' ', "
				+ "//Field[@name='x']/Percentile[@percent='75.0']/@value)"));
		// Chi-square with an expected count of 2.5 per category: (3 − 2.5)²/2.5 + (2 − 2.5)²/2.5 =
		// 0.1 + 0.1 = 0.2.
		assertEquals("3.0 2.0 0.2", get(doc, "concat(//Field[@name='c']/Category[@value='a']/@weight, ' ', "
				+ "//Field[@name='c']/Category[@value='b']/@weight, ' ', //Field[@name='c']/ChiSquareTest/@statistic)"));
		assertEquals("6.0 6.0", get(doc, "concat(//ScaleByCategory/Group[@category='a']/@mean, ' ', "
				+ "//ScaleByCategory/Group[@category='b']/@mean)"));
	}

	private static String get(Document doc, String xpath) throws Exception {
		// Under XPath string rules, a missing attribute evaluates to an empty string, so a missing
		// value makes the comparison fail rather than throw.
		return XPathFactory.newInstance().newXPath().evaluate(xpath, doc);
	}

	@Test
	void descriptivesRefusesAnUnknownField() {
		LocException e = assertThrows(LocException.class, () -> RunStream.run(new String[] {
				"examples/descriptives/unknown-field.xml", out.toString(), "desc=examples/descriptives/input.csv" }));
		assertEquals("AEQDE0001E", e.getLocMsg().getCode());
	}

	/**
	 * The same node name is given twice: first the records with their data model, then the
	 * statistics container whose summaries are merged in.
	 */
	@Test
	void updateDatasetSummariesPassesTheRecordsOn() throws Exception {
		// the merged summaries go into the output data model, which the start does not write
		RunStream.run(new String[] { "examples/updateDatasetSummaries/stream.xml", out.toString(),
				"upds=examples/updateDatasetSummaries/input.csv,examples/updateDatasetSummaries/datamodel.xml",
				"upds=examples/updateDatasetSummaries/stats" });
		// The missing values of the last record are written as empty cells.
		assertEquals(Arrays.asList("x,c,y", "4,b,8", "5,a,10", ",,12"), Files.readAllLines(out.resolve("upds.csv")));
		// x is 1, 2, 3 in the model's summaries and 4, 5 (one missing) in the container's: merged as 1 to 5
		String model = new String(Files.readAllBytes(out.resolve("upds.datamodel.xml")), "UTF-8");
		// The model's records and the container's records together make 6: x's 1, 2, 3, then 4, 5
		// and one missing.
		assertTrue(model.contains("<OverallSummaries recordCount=\"6\"/>"), model);
		// Merged x 1..5 traced: mean 15 / 5 = 3, and squared deviations 4 + 1 + 0 + 1 + 4 = 10
		// over 5 − 1 give the variance 2.5.
		assertTrue(model.contains("fieldName=\"x\" validCount=\"5\" invalidCount=\"0\" missingCount=\"1\"><ContinuousStatisticsExt mean=\"3.0\" variance=\"2.5\""), model);
		assertTrue(model.contains("<Category value=\"a\" count=\"3\""), model);
	}

	@Test
	void updateDatasetSummariesRefusesAContainerWithoutStatXML() {
		// The stats folder given here holds no StatXML, so the run must end in a LocException.
		LocException e = assertThrows(LocException.class, () -> RunStream.run(new String[] {
				"examples/updateDatasetSummaries/stream.xml", out.toString(),
				"upds=examples/updateDatasetSummaries/input.csv,examples/updateDatasetSummaries/datamodel.xml",
				"upds=examples/updateDatasetSummaries/no-statxml/stats" }));
		assertEquals("AEQAC0014E", e.getLocMsg().getCode());
	}
}
