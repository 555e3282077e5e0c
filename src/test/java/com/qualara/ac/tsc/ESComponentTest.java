/*
 * The tests run ESComponent on two 12-point series, one constant and one noisy. The exported
 * level, smoothing weight and RMSE of the noisy series are compared with a brute-force grid search
 * over alpha. The constant series has to come out exactly. A second test sets an additive season
 * type with no seasons setting and checks the settings error and the name of the setting it
 * reports.
 */
package com.qualara.ac.tsc;

import static com.qualara.ac.tsc.TSRun.documents;
import static com.qualara.ac.tsc.TSRun.num;
import static com.qualara.ac.tsc.TSRun.series;
import static com.qualara.ac.tsc.TSRun.targets;
import static com.qualara.ac.tsc.TSRun.tsdp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * Exponential smoothing through the stream executor: the director deals the targets to the task
 * parallel mappers, which build the models, and exports them as PMML and StatXML.
 */
public class ESComponentTest {

	/**
	 * 12 values drifting from 10 to 16; both tests use it as the noisy series.
	 */
	private static final double[] NOISY = {10, 12, 11, 13, 12, 14, 13, 12, 14, 15, 14, 16};

	/** Simple exponential smoothing worked out by brute force: alpha on a fine grid. */
	private static double[] bestSimple(double[] y) {
		// Tries alpha from 0.00001 to 0.99999 in steps of 0.00001. The level starts at y[0], and
		// each step adds the squared error of forecasting y[t] by the previous level. It returns
		// alpha, the final level and sqrt(SSE/(n − 1)); for 12 points the divisor is 11.
		double best = Double.MAX_VALUE;
		double bestAlpha = 0;
		double bestLevel = 0;
		for (int i = 1; i < 100000; i++) {
			double alpha = i / 100000.0;
			double level = y[0];
			double sse = 0;
			for (int t = 1; t < y.length; t++) {
				sse += (y[t] - level) * (y[t] - level);
				level = alpha * y[t] + (1 - alpha) * level;
			}
			// Strict < keeps the smallest alpha among equal errors.
			if (sse < best) {
				best = sse;
				bestAlpha = alpha;
				bestLevel = level;
			}
		}
		return new double[] {bestAlpha, bestLevel, Math.sqrt(best / (y.length - 1))};
	}

	@Test
	public void simpleSmoothingOfTwoSeriesExportsTheirModels() throws Exception {
		// For a constant series every forecast error is 0 for any alpha, so the level stays 5 and
		// the RMSE is 0.
		double[] constant = {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
		Map<String, Document> docs = documents(TSRun.run(new ESComponent(), new Parameters(targets("north", "south")),
				series(new String[] {"north", "south"}, constant, NOISY), tsdp(12), new UniTaskParallelMapComponent()));
		Document pmml = docs.get("PMML");
		Document stat = docs.get("StatXML");
		// series ids: region code - metric code
		String north = "//*[local-name()='TimeSeriesModel'][@modelName='0-0']//*[local-name()='Level']";
		// a constant series is forecast as that constant, without error
		assertEquals(5.0, num(pmml, north + "/@smoothedValue"), 1e-9);
		assertEquals(0.0, num(pmml, "//*[local-name()='TimeSeriesModel'][@modelName='0-0']//*[local-name()='ExponentialSmoothing']/@RMSE"), 1e-9);

		double[] expected = bestSimple(NOISY);
		String south = "//*[local-name()='TimeSeriesModel'][@modelName='1-0']//*[local-name()='Level']";
		// The grid step of 0.00001 is well inside the tolerance of 0.001 on alpha.
		assertEquals(expected[0], num(pmml, south + "/@alpha"), 1e-3);
		assertEquals(expected[1], num(pmml, south + "/@smoothedValue"), 1e-3);
		assertEquals(expected[2], num(stat, "//Model[@series='1-0']/Fit/@RMSE"), 1e-4);
		// 12 points give 11 one-step residuals, the same count the divisor in bestSimple uses.
		assertEquals(11, num(stat, "//Model[@series='1-0']/Fit/@numResiduals"), 0);
		// The fully qualified names avoid extra imports; the StatXML type of the south model is
		// "Simple".
		assertEquals("Simple", (String) javax.xml.xpath.XPathFactory.newInstance().newXPath().evaluate("//Model[@series='1-0']/@type", stat,
				javax.xml.xpath.XPathConstants.STRING));
	}

	@Test
	public void seasonalModelWithoutSeasonIsRefused() {
		// Additive seasonality is asked for without a seasons parameter.
		Parameters params = new Parameters(targets("north"), new Parameter("esModelType",
				new StructParamValue(new Parameter("seasonType", new StringParamValue("additive")))));
		Throwable e = assertThrows(Throwable.class, () -> TSRun.run(new ESComponent(), params,
				series(new String[] {"north"}, NOISY), tsdp(12), new UniTaskParallelMapComponent()).getContainerChannel());
		Throwable t = e;
		while (t != null && !(t instanceof ACException)) {
			t = t.getCause();
		}
		assertTrue(t != null, e.toString());
		assertEquals(ACMessages.SETTINGS_ERROR.getCode(), ((ACException) t).getLocMsg().getCode());
		// The first message parameter names the missing setting, "seasons".
		assertEquals("seasons", ((ACException) t).getLocMsg().getParams()[0]);
	}
}
