/*
 * Fits generalized linear models through LinearComponentTest.run, which runs GLEComponent with its
 * map and reduce components and returns the output as a JSON object. Estimates, standard errors
 * and fit statistics are checked against values derived by hand. The cases are a Poisson log-link
 * fit on two groups, a normal fit with deviance scale that reduces to least squares, a binomial
 * fit on a nominal factor, and the refusal of a negative Poisson count.
 */
package com.qualara.ac.generalizedlinear;

import static com.qualara.ac.descriptives.DescriptivesRun.csv;
import static com.qualara.ac.sampling.util.StreamRun.channel;
import static com.qualara.ac.sampling.util.StreamRun.model;
import static com.qualara.ac.sampling.util.StreamRun.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.linear.LinearComponentTest;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.json.JArray;
import com.qualara.json.JObject;

import org.junit.jupiter.api.Test;

/**
 * Generalized linear models through the framework's stream executor, checked against fits worked
 * out by hand.
 */
public class GLEComponentTest {

	static JObject fit(Parameters params, RecordChannel input) throws Exception {
		// the default of "effects" does not pass the framework's validation, an empty list does
		params.setParameter(new Parameter("effects", new ListParamValue()));
		return LinearComponentTest.run(new GLEComponent(), params, input, new GLEMapComponent(),
				new GLEReduceComponent());
	}

	/**
	 * Sets a Poisson model on target y, then sets any extra parameters after these two.
	 */
	static Parameters poisson(Parameter... more) {
		Parameters p = new Parameters(Parameter.makeStringParam("targetField", "y"),
				Parameter.makeStringParam("distribution", "POISSON"));
		for (Parameter m : more) {
			p.setParameter(m);
		}
		return p;
	}

	@Test
	public void poissonLogLinkOfTwoGroupsGivesLogsOfTheMeans() throws Exception {
		// group x = 0 has mean 3, group x = 1 mean 6
		JObject out = fit(poisson(), channel(model("x", "y"), rows(new double[] { 0, 2 }, new double[] { 0, 3 },
				new double[] { 0, 4 }, new double[] { 1, 5 }, new double[] { 1, 7 }, new double[] { 1, 6 })));
		assertEquals("LOG", out.getString("linkFunction"));
		assertTrue(out.getBoolean("converged"));
		JArray coef = out.getArray("coefficients");
		// The intercept is the log of the x = 0 mean, 3; the slope is log(6 / 3) = log 2.
		assertEquals(Math.log(3), coef.getObject(0).getDouble("estimate"), 1e-8);
		assertEquals(Math.log(2), coef.getObject(1).getDouble("estimate"), 1e-8);
		// Fisher information: the variance of a group's log mean is 1 / (n mu)
		assertEquals(Math.sqrt(1.0 / 9), coef.getObject(0).getDouble("stdError"), 1e-8);
		// The slope is the difference of the two group log means, so its variance is the sum of
		// theirs: 1 / (3 * 3) + 1 / (3 * 6).
		assertEquals(Math.sqrt(1.0 / 9 + 1.0 / 18), coef.getObject(1).getDouble("stdError"), 1e-8);
		// The deviance is 2 sum y log(y / mu). The rows whose y equals the group mean add nothing,
		// and sum (y - mu) is zero within each group.
		double deviance = 2 * (2 * Math.log(2.0 / 3) + 4 * Math.log(4.0 / 3) + 5 * Math.log(5.0 / 6)
				+ 7 * Math.log(7.0 / 6));
		JObject fit = out.getObject("goodnessOfFit");
		assertEquals(deviance, fit.getDouble("deviance"), 1e-8);
		// (1 + 0 + 1) / 3 + (1 + 1 + 0) / 6
		assertEquals(2.0 / 3 + 1.0 / 3, fit.getDouble("pearsonChiSquare"), 1e-8);
		// Six rows less two parameters.
		assertEquals(4, fit.getDouble("df"), 1e-12);
	}

	@Test
	public void normalIdentityWithDevianceScaleIsLeastSquares() throws Exception {
		Parameters params = new Parameters(Parameter.makeStringParam("targetField", "y"),
				Parameter.makeStringParam("scaleParaEst", "DEVIANCE"));
		JObject out = fit(params, channel(model("x", "y"), rows(new double[] { 1, 3.1 }, new double[] { 2, 4.9 },
				new double[] { 3, 7.2 }, new double[] { 4, 8.8 }, new double[] { 5, 11.0 })));
		assertEquals("NORMAL", out.getString("distribution"));
		// Sxy 19.7, Sxx 10, Syy 38.9
		double sse = 38.9 - 19.7 * 19.7 / 10;
		JArray coef = out.getArray("coefficients");
		assertEquals(1.97, coef.getObject(1).getDouble("estimate"), 1e-9);
		assertEquals(7 - 1.97 * 3, coef.getObject(0).getDouble("estimate"), 1e-9);
		// The slope's standard error is sqrt(SSE / (n - 2) / Sxx), with n - 2 = 3 and the scale
		// taken from the deviance.
		assertEquals(Math.sqrt(sse / 3 / 10), coef.getObject(1).getDouble("stdError"), 1e-9);
		// For the normal distribution the deviance is the residual sum of squares.
		assertEquals(sse, out.getObject("goodnessOfFit").getDouble("deviance"), 1e-9);
	}

	@Test
	public void logisticOnFactorWithCategoriesFoundInTheData() throws Exception {
		Parameters params = new Parameters(Parameter.makeStringParam("targetField", "y"),
				Parameter.makeStringParam("targetRefLevel", "FIRST"));
		JObject out = fit(params, csv("g:n,y:n\na,yes\na,no\na,no\na,no\nb,yes\nb,yes\nb,yes\nb,no"));
		assertEquals("BINOMIAL", out.getString("distribution"));
		// P(yes) is 1/4 in a and 3/4 in b; the last category b is redundant with the intercept
		JArray coef = out.getArray("coefficients");
		// The intercept is the log odds of yes in b: (3/4) / (1/4) = 3.
		assertEquals(Math.log(3), coef.getObject(0).getDouble("estimate"), 1e-7);
		assertEquals("g=a", coef.getObject(1).getString("parameter"));
		// The log odds in a are log(1/3), so its offset from b is log(1/3) - log 3 = -2 log 3.
		assertEquals(-2 * Math.log(3), coef.getObject(1).getDouble("estimate"), 1e-7);
		assertTrue(coef.getObject(2).getBoolean("redundant"));
	}

	@Test
	public void negativeCountIsRefusedForPoisson() {
		Throwable e = assertThrows(Throwable.class,
				() -> fit(poisson(), channel(model("x", "y"), rows(new double[] { 0, 2 }, new double[] { 1, -1 }))));
		ACException ac = null;
		// Keeps the innermost ACException of the chain, whose code must be the metadata error.
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof ACException) {
				ac = (ACException) t;
			}
		}
		assertEquals(ACMessages.METADATA_ERROR.getCode(), ac.getLocMsg().getCode());
	}
}
