package com.qualara.analyticframework.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.qualara.json.JArray;
import com.qualara.json.JObject;
import com.qualara.json.JsonDeflater;
import com.qualara.utilities.i18n.LocException;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The PPM and STP model building and scoring jobs and the spatio-temporal clustering job run
 * through the start on the shipped examples.
 */
class SpatioTemporalJobsIT {

	/** the regression of the PPM and STP examples, worked out with numpy (see PPMComponentTest) */
	private static final double B0 = 0.50843368084231, B1 = 1.85525061608733;

	@TempDir
	Path out;

	private String code(String... args) {
		return assertThrows(LocException.class, () -> RunStream.run(args)).getLocMsg().getCode();
	}

	/** @return the number the xpath gives on the XML file of the output folder */
	private double num(String file, String xpath) throws Exception {
		return Double.parseDouble(XPathFactory.newInstance().newXPath().evaluate(xpath,
				DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(out.resolve(file).toFile())));
	}

	private JObject json(String file) throws Exception {
		try (Reader in = Files.newBufferedReader(out.resolve(file))) {
			return new JsonDeflater().deflateObject(in);
		}
	}

	/**
	 * the half widths of the 95% bounds of x 0.5, 2, 1: 1.959964 times the root of the mean squared
	 * error plus x'Cx, C the covariance of the coefficients of the examples' model, worked out in python
	 */
	private static final double[] HALF_95 = { 1.7471761206883645, 1.666242534273316, 1.7118898496263895 };

	/**
	 * checks the scores of x 0.5, 2, 1 at location 1 times 11, 12 and location 2 time 12, in that
	 * order, with bounds of the given half widths
	 */
	private void assertScores(double... half) throws Exception {
		List<String> lines = Files.readAllLines(out.resolve("score.csv"));
		assertEquals(4, lines.size());
		assertEquals("loc,t,x,y_PredictedValue,y_LowerBound,y_UpperBound", lines.get(0));
		String[] loc = { "1,11,0.5,", "1,12,2.0,", "2,12,1.0," };
		double[] x = { 0.5, 2.0, 1.0 };
		for (int i = 0; i < 3; i++) {
			assertEquals(loc[i], lines.get(i + 1).substring(0, loc[i].length()));
			String[] scores = lines.get(i + 1).substring(loc[i].length()).split(",", -1);
			if (i < half.length) {
				assertEquals(B0 + B1 * x[i], Double.parseDouble(scores[0]), 1e-10);
				assertEquals(B0 + B1 * x[i] - half[i], Double.parseDouble(scores[1]), 1e-10);
				assertEquals(B0 + B1 * x[i] + half[i], Double.parseDouble(scores[2]), 1e-10);
			} else {
				assertEquals("[, , ]", Arrays.toString(scores));
			}
		}
	}

	@Test
	void ppmFitsTheRegressionWithAutoregressiveErrors() throws Exception {
		RunStream.run(new String[] { "examples/ppm/stream.xml", out.toString(), "ppm=examples/ppm/input.csv" });
		assertEquals(0.39103961298452, num("ppm/ppm.xml", "//AutoRegression/Coefficient[@lag='1']/@value"), 1e-10);
		assertEquals(B0, num("ppm/ppm.xml", "//RegressionTable/@intercept"), 1e-10);
		assertEquals(B1, num("ppm/ppm.xml", "//RegressionTable/NumericPredictor[@name='x']/@coefficient"), 1e-10);
		assertEquals(18, num("ppm/ppm.xml", "//Statistics/@trainingPoints"), 0);
	}

	@Test
	void ppmRefusesAnUnknownTimeField() {
		assertEquals("AEQAC0008E", code("examples/ppm/unknown-time.xml", out.toString(), "ppm=examples/ppm/input.csv"));
	}

	@Test
	void ppmScoringGivesTheRegressionInLocationAndTimeOrder() throws Exception {
		RunStream.run(new String[] { "examples/ppmScore/stream.xml", out.toString(), "score=examples/ppmScore/input.csv",
				"score=examples/ppmScore/model" });
		assertScores(HALF_95);
	}

	@Test
	void ppmScoringPredictsUpToTheHorizonWithBoundsAtTheLevel() throws Exception {
		// futureTimeSteps 1 after the model's last time 10; level 90%: z 1.644854 instead of 1.959964
		RunStream.run(new String[] { "examples/ppmScore/horizon.xml", out.toString(), "score=examples/ppmScore/input.csv",
				"score=examples/ppmScore/model" });
		assertScores(HALF_95[0] * 1.6448536269514729 / 1.959963984540054);
	}

	@Test
	void ppmScoringRefusesAModelWithoutTimeField() {
		assertEquals("AEQAC0016E", code("examples/ppmScore/stream.xml", out.toString(), "score=examples/ppmScore/input.csv",
				"score=examples/ppmScore/no-time"));
	}

	@Test
	void stpFitsTheSameRegression() throws Exception {
		RunStream.run(new String[] { "examples/stp/stream.xml", out.toString(), "stp=examples/stp/input.csv" });
		assertEquals(B0, num("stp/ppm.xml", "//RegressionTable/@intercept"), 1e-10);
		assertEquals(B1, num("stp/ppm.xml", "//RegressionTable/NumericPredictor[@name='x']/@coefficient"), 1e-10);
	}

	@Test
	void stpScoringGivesTheRegressionInLocationAndTimeOrder() throws Exception {
		RunStream.run(new String[] { "examples/stpScore/stream.xml", out.toString(), "score=examples/stpScore/input.csv",
				"score=examples/stpScore/model" });
		assertScores(HALF_95);
	}

	@Test
	void stpScoringDumpsTheSplitDataInLocationAndTimeOrder() throws Exception {
		// the dump needs the model's location and time fields, not its predictor x
		RunStream.run(new String[] { "examples/stpScore/dump.xml", out.toString(), "score=examples/stpScore/times.csv",
				"score=examples/stpScore/model" });
		assertEquals(Arrays.asList("loc,t", "1,11", "1,12", "2,12"), Files.readAllLines(out.resolve("score.csv")));
	}

	@Test
	void clusteringRecoversTheTwoRegressions() throws Exception {
		// x 0..2 follow 1 + 2t, x 3..5 follow 10 - t, up to residuals of 0.1: sigma2 0.01; theta 1
		// gives the higher likelihood, 2 ln 1/2 + 4 ln(e^2 / (e^2 + 1)) + 6 log f
		RunStream.run(new String[] { "examples/stc/stream.xml", out.toString(), "stc=examples/stc/input.csv" });
		JObject model = json("stc_1/Model_1.0.json");
		JArray locations = model.getArray("locations");
		int first = locations.getObject(0).getInt("cluster");
		for (int i = 0; i < 6; i++) {
			assertEquals(i < 3, locations.getObject(i).getInt("cluster") == first, "location " + i);
		}
		JArray betas = model.getArray("clusters").getObject(first).getArray("coefficients");
		assertEquals(1, betas.getDouble(0), 1e-6);
		assertEquals(2, betas.getDouble(1), 1e-6);
		betas = model.getArray("clusters").getObject(1 - first).getArray("coefficients");
		assertEquals(10, betas.getDouble(0), 1e-6);
		assertEquals(-1, betas.getDouble(1), 1e-6);
		assertEquals(0.01, model.getDouble("sigma2"), 1e-9);
		double logF = -2 * Math.log(2 * Math.PI * 0.01) - 2;
		assertEquals(2 * Math.log(0.5) + 4 * Math.log(Math.exp(2) / (Math.exp(2) + 1)) + 6 * logF, model.getDouble("logLikelihood"), 1e-6);
		assertEquals("Model_1.0.json", json("stc_2/STCSummary.json").getString("bestModel"));
	}

	@Test
	void clusteringRefusesAnUnknownTarget() {
		assertEquals("AEQAC0008E", code("examples/stc/unknown-target.xml", out.toString(), "stc=examples/stc/input.csv"));
	}
}
