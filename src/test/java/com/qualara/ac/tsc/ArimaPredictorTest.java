/*
 * A seeded predictor x and a target y = 5 + 2x + noise are given as series south and north. South
 * is named as north's predictor, with ARIMA(0,0,0) orders, and the fit runs through the multitask
 * parallel map component. The test splits the parameters attribute of model 0-0 from StatXML and
 * compares the intercept and slope with closed-form least squares on the same data.
 */
package com.qualara.ac.tsc;

import static com.qualara.ac.tsc.TSRun.documents;
import static com.qualara.ac.tsc.TSRun.series;
import static com.qualara.ac.tsc.TSRun.targetList;
import static com.qualara.ac.tsc.TSRun.tsdp;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;

import java.util.Map;
import java.util.Random;

import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * ARIMA with a predictor through the stream executor: the director deals the target to the task
 * parallel mapper, which fits the regression with ARIMA errors.
 */
public class ArimaPredictorTest {

	@Test
	public void predictorCoefficientIsTheRegressionOfTheTargetOnIt() throws Exception {
		Random random = new Random(5);
		int n = 60;
		double[] x = new double[n];
		double[] y = new double[n];
		for (int t = 0; t < n; t++) {
			// x has mean 10 and standard deviation 3; the noise on y has standard deviation 0.5.
			x[t] = 10 + 3 * random.nextGaussian();
			y[t] = 5 + 2 * x[t] + 0.5 * random.nextGaussian();
		}
		// Takes the value of south's target list and reuses it under the predictor list name.
		Parameter predictors = new Parameter("predictorIncludeList", targetList("south").getValue());
		Parameter noSeasonal = new Parameter("noSeasonal", new ListParamValue(new IntParamValue(0), new IntParamValue(0), new IntParamValue(0)));
		// targetPredictorList pairs north with its predictors, and targetOrderList gives north the
		// order (0, 0, 0).
		Parameters params = new Parameters(new Parameter("targetPredictorList", new ListParamValue(new StructParamValue(targetList("north"), predictors))),
				new Parameter("targetOrderList", new ListParamValue(new StructParamValue(targetList("north"), noSeasonal))));
		Map<String, Document> docs = documents(TSRun.run(new ArimaComponent(), params, series(new String[] {"north", "south"}, y, x), tsdp(n),
				new MultiTaskParallelMapComponent()));
		// The attribute is a space separated list; the asserts read index 0 as the intercept and
		// index 1 as the slope.
		String[] parms = XPathFactory.newInstance().newXPath().evaluate("//Model[@series='0-0']/@parameters", docs.get("StatXML")).split(" ");
		// ARIMA(0,0,0) errors: conditional least squares is the least squares line of y on x
		double mx = 0, my = 0;
		// The means are accumulated as x/n and y/n in each step, so no division is needed
		// afterwards.
		for (int t = 0; t < n; t++) {
			mx += x[t] / n;
			my += y[t] / n;
		}
		double sxy = 0, sxx = 0;
		for (int t = 0; t < n; t++) {
			sxy += (x[t] - mx) * (y[t] - my);
			sxx += (x[t] - mx) * (x[t] - mx);
		}
		// Exactly two parameters, an intercept and one predictor coefficient, with no ARMA terms.
		assertEquals(2, parms.length);
		assertEquals(sxy / sxx, Double.parseDouble(parms[1]), 1e-3);
		// The intercept is my − slope × mx, the least squares line through the means.
		assertEquals(my - sxy / sxx * mx, Double.parseDouble(parms[0]), 1e-2);
		// Also close to the true slope of 2 used to generate y.
		assertEquals(2.0, Double.parseDouble(parms[1]), 0.1);
	}
}
