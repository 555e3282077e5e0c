/*
 * Runs the linear regression, Poisson GLM, ADMM lasso, random forest build and random forest
 * scoring examples through RunStream.run into a temporary folder. The models are read back either
 * as JSON through JsonDeflater or as XML through XPath. The numbers are compared against
 * least-squares or log-mean values worked by hand. For each job, one failure test checks only the
 * code of the LocException the run throws.
 */
package com.qualara.analyticframework.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.qualara.json.JArray;
import com.qualara.json.JObject;
import com.qualara.json.JsonDeflater;
import com.qualara.utilities.i18n.LocException;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The linear regression, generalized linear model, ADMM, random forest build and random forest
 * scoring jobs run through the start on the shipped examples.
 */
class RegressionAndForestJobsIT {

	/**
	 * Absolute tolerance for results that have a closed form; the ADMM test uses the looser 1e-4.
	 */
	private static final double EPS = 1e-6;

	/**
	 * JUnit gives each test method its own empty folder.
	 */
	@TempDir
	Path out;

	private String code(String... args) {
		// Fails when nothing is thrown or another exception type is; only the message code is
		// compared.
		return assertThrows(LocException.class, () -> RunStream.run(args)).getLocMsg().getCode();
	}

	/** @return the JSON object of the file of the output folder */
	private JObject json(String file) throws Exception {
		try (Reader r = Files.newBufferedReader(out.resolve(file), StandardCharsets.UTF_8)) {
			// The file is read as UTF-8 and must hold a JSON object at the top level.
			return new JsonDeflater().deflateObject(r);
		}
	}

	/** @return the xpath evaluated on the XML file of the output folder */
	private String get(String file, String xpath) throws Exception {
		// An unmatched path evaluates to an empty string, which makes the string comparison fail
		// rather than throw.
		return XPathFactory.newInstance().newXPath().evaluate(xpath,
				DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(out.resolve(file).toFile()));
	}

	@Test
	void linearFitsTheLeastSquaresLine() throws Exception {
		// x 1..5, y 3.1, 4.9, 7.2, 8.8, 11: Sxx 10, Sxy 19.7, Syy 38.9; slope 1.97, intercept 7 - 3 * 1.97,
		// SSE 38.9 - 19.7^2 / 10 = 0.091 on 3 df
		RunStream.run(new String[] { "examples/linear/stream.xml", out.toString(), "lin=examples/linear/input.csv" });
		// Coefficient 0 is the intercept and coefficient 1 the slope, as the checks below assume.
		JObject m = json("lin/linearModel.json");
		JArray coef = m.getArray("coefficients");
		// The mean of y is 35 / 5 = 7 and the mean of x is 3, so the intercept is 7 - 3 * 1.97 =
		// 1.09.
		assertEquals(1.09, coef.getObject(0).getDouble("estimate"), EPS);
		assertEquals(1.97, coef.getObject(1).getDouble("estimate"), EPS);
		// The slope error is sqrt(MSE / Sxx), with MSE = 0.091 / 3 error degrees of freedom and
		// Sxx = 10.
		assertEquals(Math.sqrt(0.091 / 3 / 10), coef.getObject(1).getDouble("stdError"), EPS);
		assertEquals(0.091, m.getObject("anova").getObject("error").getDouble("sumOfSquares"), EPS);
		// R squared is 1 - SSE / Syy = 1 - 0.091 / 38.9, which is about 0.99766.
		assertEquals(1 - 0.091 / 38.9, m.getObject("modelFit").getDouble("rSquare"), EPS);
	}

	@Test
	void linearRefusesAnUnknownTarget() {
		assertEquals("AEQAC0008E", code("examples/linear/missing-target.xml", out.toString(), "lin=examples/linear/input.csv"));
	}

	@Test
	void poissonLogLinkGivesTheLogsOfTheGroupMeans() throws Exception {
		// group x = 0 has mean 3, x = 1 mean 6: intercept log 3, slope log 2; variance of a log mean 1 / (n mu)
		RunStream.run(new String[] { "examples/generalizedLinear/stream.xml", out.toString(),
				"glm=examples/generalizedLinear/input.csv" });
		JArray coef = json("glm/glmModel.json").getArray("coefficients");
		assertEquals(Math.log(3), coef.getObject(0).getDouble("estimate"), EPS);
		// Under the log link the slope is log(6 / 3) = log 2, the log of the ratio of the group
		// means.
		assertEquals(Math.log(2), coef.getObject(1).getDouble("estimate"), EPS);
		// The two summed variances 1 / (3 * 3) and 1 / (3 * 6) match three records in each group,
		// with means 3 and 6.
		assertEquals(Math.sqrt(1.0 / 9 + 1.0 / 18), coef.getObject(1).getDouble("stdError"), EPS);
	}

	@Test
	void poissonRefusesANegativeCount() {
		// The same stream is used; only the count data changes.
		assertEquals("AEQAC0006E", code("examples/generalizedLinear/stream.xml", out.toString(),
				"glm=examples/generalizedLinear/negative.csv"));
	}

	@Test
	void admmLassoWithAFreeInterceptSoftThresholdsTheSlope() throws Exception {
		// lambda 5 on the slope only: slope (Sxy - 5) / Sxx = 1.47, intercept 7 - 3 * 1.47, penalty 5 * 1.47
		RunStream.run(new String[] { "examples/admm/stream.xml", out.toString(), "admm=examples/admm/input.csv" });
		JObject m = json("admm/admmOutput.json");
		// Soft thresholding gives (19.7 - 5) / 10 = 1.47. Index 1 holds the slope and index 0 the
		// unpenalized intercept, 7 - 3 * 1.47 = 2.59.
		assertEquals(1.47, m.getArray("parameters").getDouble(1), 1e-4);
		assertEquals(2.59, m.getArray("parameters").getDouble(0), 1e-4);
		// The penalty is lambda times the absolute slope, 5 * 1.47 = 7.35; the 1e-4 tolerance
		// allows for the iterative solver.
		assertEquals(7.35, m.getDouble("penaltyFunction"), 1e-4);
	}

	@Test
	void admmRefusesInitialValuesOfTheWrongLength() {
		assertEquals("AEQAD0002E", code("examples/admm/short-initial.xml", out.toString(), "admm=examples/admm/input.csv"));
	}

	@Test
	void forestSplitsEveryTreeWhereXSeparatesTheTarget() throws Exception {
		// y is a for x up to 10 and b above; z does not separate it
		RunStream.run(new String[] { "examples/randomForest/stream.xml", out.toString(), "srf=examples/randomForest/input.csv" });
		// 10.5 is the midpoint between 10, the last a, and 11, the first b.
		String split = "//*[local-name()='SimplePredicate'][@field='x'][@operator='lessThan'][@value='10.5']";
		// Five segments, each with the x split and none on z, means every tree in the forest
		// splits on x.
		assertEquals("5 5 0", get("srf_1/PMML.xml", "concat(count(//*[local-name()='Segment']), ' ', count(" + split + "), ' ', "
				+ "count(//*[local-name()='SimplePredicate'][@field='z']))"));
		// The statistics go to srf, while the PMML goes to srf_1.
		assertEquals("1 10.5", get("srf/StatXML.xml", "concat(number(//Accuracy/@value), ' ', number(//ContinuousField[@name='x']/@mean))"));
	}

	@Test
	void forestRefusesAnUnknownTarget() {
		assertEquals("AEQRF0005E", code("examples/randomForest/unknown-target.xml", out.toString(), "srf=examples/randomForest/input.csv"));
	}

	@Test
	void forestScoringVotesWithTheTrees() throws Exception {
		// The scoring input combines data records and a PMML folder, both on channel "in".
		RunStream.run(new String[] { "examples/randomForestScore/director.xml", out.toString(),
				"in=examples/randomForestScore/input.csv", "in=examples/randomForestScore/PMML" });
		// Inputs up to 10 fall left of the 10.5 split, giving a, and 11 and 18 give b. A
		// confidence of 1.0 means every tree voted the same way.
		assertEquals(Arrays.asList("x,z,y_PredictedValue,y_Confidence", "3,5,a,1.0", "10,9,a,1.0", "11,0,b,1.0", "18,4,b,1.0"),
				Files.readAllLines(out.resolve("result_1.csv")));
	}

	@Test
	void forestScoringRefusesADocumentWithoutForest() {
		// Only the PMML folder changes from the scoring test above.
		assertEquals("AEQAC0013E", code("examples/randomForestScore/director.xml", out.toString(),
				"in=examples/randomForestScore/input.csv", "in=examples/randomForestScore/no-forest/PMML"));
	}
}
