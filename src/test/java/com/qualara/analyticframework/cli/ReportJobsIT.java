package com.qualara.analyticframework.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.qualara.utilities.i18n.LocException;

import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The smart reports and predictor importance jobs run through the start on the shipped examples.
 */
class ReportJobsIT {

	@TempDir
	Path out;

	private String code(String... args) {
		return assertThrows(LocException.class, () -> RunStream.run(args)).getLocMsg().getCode();
	}

	/** @return the xpath evaluated on the XML file of the output folder */
	private String get(String file, String xpath) throws Exception {
		return XPathFactory.newInstance().newXPath().evaluate(xpath,
				DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(out.resolve(file).toFile()));
	}

	@Test
	void smartReportsFindTheOneInputWithAnEffect() throws Exception {
		// y by x: means 2 and 7 around 4.5, SSB = 8 * 2.5^2 = 50, SSW = 4 on 6 df: F = 75, eta^2 = 50 / 54
		RunStream.run(new String[] { "examples/smartReports/stream.xml", out.toString(), "sr=examples/smartReports/input.csv" });
		String r = "//OneWayReports/Report";
		assertEquals("1 x 75 6 3 0", get("sr/StatXML.xml", "concat(count(" + r + "), ' ', " + r + "/@fields, ' ', number(" + r + "/@statistic), ' ', "
				+ "number(" + r + "/@df2), ' ', //Summary/@oneWayTotal, ' ', count(//TwoWayReports/Report))"));
		assertEquals(50.0 / 54, Double.parseDouble(get("sr/StatXML.xml", r + "/@etaSquare")), 1e-9);
	}

	@Test
	void smartReportsRefuseAnUnknownTarget() {
		assertEquals("AEQAC0008E", code("examples/smartReports/unknown-target.xml", out.toString(), "sr=examples/smartReports/input.csv"));
	}

	@Test
	void predictorImportanceIsTheShareOfSquaredChanges() throws Exception {
		// y = 1 + 2 x1 - x2 over the pairs (1,0)-(2,1) and (0,4)-(3,3), the record with a missing x2
		// left out: x1 changes y by 2 and 6, x2 by 1 and 1, each way, so 80 and 4 of 84
		RunStream.run(new String[] { "examples/predictorImportance/stream.xml", out.toString(), "pi=examples/predictorImportance/input.csv",
				"pi=examples/predictorImportance/PMML" });
		String f = "//*[local-name()='MiningField']";
		assertEquals(80.0 / 84, Double.parseDouble(get("pi/PMML.xml", f + "[@name='x1']/@importance")), 1e-9);
		assertEquals(4.0 / 84, Double.parseDouble(get("pi/PMML.xml", f + "[@name='x2']/@importance")), 1e-9);
	}

	@Test
	void predictorImportanceRefusesASinglePair() {
		assertEquals("AEQPI0002E", code("examples/predictorImportance/stream.xml", out.toString(), "pi=examples/predictorImportance/one-pair.csv",
				"pi=examples/predictorImportance/PMML"));
	}
}
