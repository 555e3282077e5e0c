package com.qualara.analyticframework.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.qualara.utilities.i18n.LocException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The time series jobs (exponential smoothing, ARIMA, Expert Modeler, scoring, scenario analysis)
 * run through the start on the shipped example: monthly sales of north (5 each month) and south
 * (10, 12, 11, 13, 12, 14, 13, 12, 14, 15, 14, 16), prepared by tsdp:tsdp_ in the same stream.
 */
class ForecastingJobsIT {

	private static final String DIR = "examples/forecasting/";

	private static final String INPUT = "tsdp=" + DIR + "input.csv," + DIR + "datamodel.xml";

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

	/** Runs the stream over the input, with the built models and the input's TSDPOutput for node. */
	private List<String> forecast(String xml, String node, String tsdp) throws Exception {
		RunStream.run(new String[] { DIR + xml, out.toString(), INPUT, node + "=" + DIR + "model/PMML", node + "=" + DIR + tsdp });
		return Files.readAllLines(out.resolve(node + ".csv"));
	}

	/** @return point i of the series in the CSV line */
	private static double point(String line, int i) {
		return Double.parseDouble(line.substring(line.indexOf('[') + 1, line.indexOf(']')).split(", ")[i]);
	}

	@Test
	void exponentialSmoothingFitsTheLevel() throws Exception {
		// south: alpha 0.6254 of least squares (a fine grid gives the same), level 15.3074, RMSE sqrt(SSE / 11)
		RunStream.run(new String[] { DIR + "es.xml", out.toString(), INPUT });
		String south = "//*[@modelName='1-0']//*[local-name()='";
		assertEquals("5 0 0.6254 15.3074 1.3918", get("es/PMML.xml", "concat(number(//*[@modelName='0-0']//*[local-name()='Level']/@smoothedValue), ' ', "
				+ "number(//*[@modelName='0-0']//*[local-name()='ExponentialSmoothing']/@RMSE), ' ', round(" + south + "Level']/@alpha * 10000) div 10000, ' ', "
				+ "round(" + south + "Level']/@smoothedValue * 10000) div 10000, ' ', round(" + south + "ExponentialSmoothing']/@RMSE * 10000) div 10000)"));
		assertEquals("Simple 11", get("es_1/StatXML.xml", "concat(//Model[@series='1-0']/@type, ' ', //Model[@series='1-0']/Fit/@numResiduals)"));
	}

	@Test
	void exponentialSmoothingRefusesASeasonWithoutSeasons() {
		assertEquals("AEQAC0004E", code(DIR + "no-seasons.xml", out.toString(), INPUT));
	}

	@Test
	void arimaFitsTheRegressionOnTheLaggedSeries() throws Exception {
		// AR(1) by conditional least squares: south on its lag gives 7.0656 + 0.48770 y, mean 13.792
		RunStream.run(new String[] { DIR + "arima.xml", out.toString(), INPUT });
		assertEquals("0.4877 13.792 1.2397", get("arima/PMML.xml", "concat(round(//*[local-name()='AR']/*[local-name()='Array'] * 10000) div 10000, ' ', "
				+ "round(//*[local-name()='ARIMA']/@constantTerm * 1000) div 1000, ' ', round(//*[local-name()='ARIMA']/@RMSE * 10000) div 10000)"));
	}

	@Test
	void arimaRefusesSeasonalOrdersWithoutSeasons() {
		assertEquals("AEQAC0004E", code(DIR + "arima-no-seasons.xml", out.toString(), INPUT));
	}

	@Test
	void expertModelerPicksTheModelOfLeastBIC() throws Exception {
		// normalized BIC ln(SSE / 11) + k ln(11) / 11 of south: simple 0.879, Holt 1.221, damped 0.788
		RunStream.run(new String[] { DIR + "expert.xml", out.toString(), INPUT });
		assertEquals("Simple DampedTrend 0.7883", get("expert_1/StatXML.xml", "concat(//Model[@series='0-0']/@type, ' ', "
				+ "//Model[@series='1-0']/@type, ' ', round(//Model[@series='1-0']/Fit/@normalizedBIC * 10000) div 10000)"));
	}

	@Test
	void expertModelerRefusesATargetThatIsNoSeries() {
		assertEquals("AEQAC0004E", code(DIR + "unknown-target.xml", out.toString(), INPUT));
	}

	@Test
	void scoringForecastsTheLevelWithItsIntervals() throws Exception {
		// three months past the data: the level, +- 1.96 sqrt(sigma2 (1 + (h - 1) alpha^2)), sigma2 = SSE / 10
		List<String> lines = forecast("score.xml", "score", "model/TSDPOutput");
		assertEquals(7, lines.size());
		assertEquals("north,$TS-sales,\"[null, null, null, null, null, null, null, null, null, null, null, null, 5.0, 5.0, 5.0]\"", lines.get(1));
		assertEquals("south,$TSLCI-sales", lines.get(5).substring(0, 18));
		assertEquals(12.4465, point(lines.get(5), 12), 1e-4);
		assertEquals(19.1269, point(lines.get(6), 14), 1e-4);
	}

	@Test
	void scoringRefusesDataOfAnotherTimeInterval() {
		assertEquals("AEQTF0002E", code(DIR + "score.xml", out.toString(), INPUT, "score=" + DIR + "model/PMML",
				"score=" + DIR + "quarterly/TSDPOutput"));
	}

	@Test
	void scenarioAnalysisForecastsTheTargetToTheFurthestPoint() throws Exception {
		List<String> lines = forecast("sa.xml", "sa", "model/TSDPOutput");
		assertEquals(4, lines.size());
		assertEquals("south,$TS-sales", lines.get(1).substring(0, 15));
		assertEquals(15.3074, point(lines.get(1), 14), 1e-4);
		assertEquals(11.9330, point(lines.get(2), 13), 1e-4);
	}

	@Test
	void scenarioAnalysisRefusesATargetWithoutModel() {
		assertEquals("AEQAC0004E", code(DIR + "sa-no-model.xml", out.toString(), INPUT, "sa=" + DIR + "model/PMML",
				"sa=" + DIR + "model/TSDPOutput"));
	}
}
