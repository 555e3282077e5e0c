package com.qualara.analyticframework.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.qualara.utilities.i18n.LocException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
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
	void scoringGivesTheFitsWithTheirIntervals() throws Exception {
		// the first fit of south is its first value, 10, +- 1.96 sqrt(sigma2) as for the first forecast
		Path xml = out.resolve("fit.xml");
		Files.write(xml, new String(Files.readAllBytes(Paths.get(DIR + "score.xml")), "UTF-8").replace(
				"<param name=\"isForecastInterval\"><boolean>true</boolean></param>",
				"<param name=\"isFit\"><boolean>true</boolean></param><param name=\"isFitInterval\"><boolean>true</boolean></param>").getBytes("UTF-8"));
		RunStream.run(new String[] { xml.toString(), out.toString(), INPUT, "score=" + DIR + "model/PMML", "score=" + DIR + "model/TSDPOutput" });
		List<String> lines = Files.readAllLines(out.resolve("score.csv"));
		assertEquals(10 - (15.3074 - 12.4465), point(lines.get(5), 1), 1e-3);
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

	/** Runs the stream of the example folder over its input, with its built models and its input's TSDPOutput for node. */
	private List<String> forecastIn(String folder, String xml, String node) throws Exception {
		String dir = DIR + folder + "/";
		RunStream.run(new String[] { dir + xml, out.toString(), "tsdp=" + dir + "input.csv," + dir + "datamodel.xml",
				node + "=" + dir + "model/PMML", node + "=" + dir + "model/TSDPOutput" });
		return Files.readAllLines(out.resolve(node + ".csv"));
	}

	/** @return the constant and the price coefficient of the demand model of the site (0: A, 1: B) */
	private static double[] demandModel(int site) throws Exception {
		String model = "//*[@modelName='" + site + "-0']//*[local-name()='ARIMA']";
		org.w3c.dom.Document pmml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(DIR + "price/model/PMML/PMML.xml");
		return new double[] { Double.parseDouble(XPathFactory.newInstance().newXPath().evaluate(model + "/@constantTerm", pmml)),
				Double.parseDouble(XPathFactory.newInstance().newXPath().evaluate(model + "//*[local-name()='Array']", pmml)) };
	}

	@Test
	void scenarioAnalysisForecastsTheDemandFromTheSubstitutedPrices() throws Exception {
		// A's price is 8, 9, 10 from day 21 on; B's keeps the data's 6.0, 7.7, 10.1 (OLS on 20 days: A 79.157 - 3.3875 price)
		List<String> lines = forecastIn("price", "sa.xml", "sa");
		double[] a = demandModel(0);
		double[] b = demandModel(1);
		assertEquals("A,$TS-demand", lines.get(1).substring(0, 12));
		assertEquals(52.0577, point(lines.get(1), 20), 1e-4);
		for (int i = 0; i < 3; i++) {
			assertEquals(a[0] + a[1] * (8 + i), point(lines.get(1), 20 + i), 1e-9);
			assertEquals(b[0] + b[1] * new double[] { 6.0, 7.7, 10.1 }[i], point(lines.get(4), 20 + i), 1e-9);
		}
		// the interval of ARIMA(0,0,0): +- 1.96 sigma
		assertEquals(3.1326, point(lines.get(3), 21) - point(lines.get(1), 21), 1e-4);
	}

	@Test
	void scenarioAnalysisTakesTheValuesOfTheSourceSeries() throws Exception {
		// A's price takes B's from day 21 on: 6.0, 7.7, 10.1
		List<String> lines = forecastIn("price", "sa-source.xml", "sa");
		double[] a = demandModel(0);
		assertEquals(a[0] + a[1] * 6.0, point(lines.get(1), 20), 1e-9);
		assertEquals(a[0] + a[1] * 10.1, point(lines.get(1), 22), 1e-9);
	}

	@Test
	void scenarioAnalysisRefusesAPredictorThatIsNoSeries() {
		String dir = DIR + "price/";
		assertEquals("AEQAC0004E", code(dir + "sa-unknown-predictor.xml", out.toString(), "tsdp=" + dir + "input.csv," + dir + "datamodel.xml",
				"sa=" + dir + "model/PMML", "sa=" + dir + "model/TSDPOutput"));
	}

	@Test
	void scoringForecastsTheDemandFromThePricesOfTheDataThenFromTheirModel() throws Exception {
		// days 21 to 23 have prices (7.1, 9.9, 10.1); after them, A's price is its smoothing level 8.2640
		List<String> lines = forecastIn("price", "score.xml", "score");
		String demand = lines.stream().filter(l -> l.startsWith("A,$TS-demand")).findFirst().get();
		double[] a = demandModel(0);
		assertEquals(a[0] + a[1] * 7.1, point(demand, 20), 1e-9);
		assertEquals(a[0] + a[1] * 10.1, point(demand, 22), 1e-9);
		assertEquals(a[0] + a[1] * 8.2640037, point(demand, 23), 1e-6);
		assertEquals(point(demand, 23), point(demand, 25), 1e-9);
	}

	@Test
	void scoringForecastsAPredictorThatIsATargetByItsTargetModel() throws Exception {
		// A's price is also a target, AR(1) by least squares on its 20 days: mean 8.31695, AR -0.18845, from 6.1 at day 20
		String dir = DIR + "price/";
		String data = "tsdp=" + dir + "build.csv," + dir + "datamodel.xml";
		RunStream.run(new String[] { dir + "arima-price-target.xml", out.resolve("build").toString(), data });
		assertEquals("ARIMA 1", get("build/arima/PMML.xml", "concat(//*[@modelName='0-1']/@bestFit, ' ', //*[@modelName='0-1']//*[local-name()='NonseasonalComponent']/@p)"));
		Path tsdp = Files.createDirectories(out.resolve("tsdp"));
		Files.copy(out.resolve("build/arima/TSDPOutput.json"), tsdp.resolve("TSDPOutput.json"));
		Files.write(tsdp.resolve(".mimetypes"), "TSDPOutput.json=application/json\n".getBytes());
		RunStream.run(new String[] { dir + "score.xml", out.resolve("score").toString(), data, "score=" + out.resolve("build/arima"), "score=" + tsdp });
		List<String> lines = Files.readAllLines(out.resolve("score/score.csv"));
		String demand = lines.stream().filter(l -> l.startsWith("A,$TS-demand")).findFirst().get();
		String price = lines.stream().filter(l -> l.startsWith("A,$TS-price")).findFirst().get();
		assertEquals(8.73473, point(price, 20), 1e-5);
		assertEquals(8.33178, point(price, 22), 1e-5);
		// demand 79.15741 - 3.38747 price
		assertEquals(49.56882, point(demand, 20), 1e-4);
		assertEquals(50.93377, point(demand, 22), 1e-4);
	}

	@Test
	void scoringForecastsASeriesEndingInAGapFromItsLastValue() throws Exception {
		// y misses its last two hours: AR(1), mean 49.2870, phi 0.73222, from 48.68 at hour 14
		List<String> lines = forecastIn("gap", "score.xml", "score");
		assertEquals("y,$TS-load", lines.get(4).substring(0, 10));
		assertEquals(48.8425, point(lines.get(4), 14), 1e-4);
		assertEquals(49.1592, point(lines.get(4), 18), 1e-4);
		assertEquals(45.6060, point(lines.get(5), 14), 1e-4);
		assertEquals(19.8570, point(lines.get(1), 16), 1e-4);
	}
}
