/*
 * Seeded AR(1) series are passed to ArimaComponent through TSRun, along with a TSDP description of
 * their length and a unitask parallel map component. The per-target orders come from a
 * targetOrderList parameter. The tests read the exported PMML and compare the AR coefficient and
 * constant with a direct TSAcf.LsFit on the same data. They recompute the last MA residual by the
 * conditional least squares recursion and check that seasonal orders with no seasons setting raise
 * a settings error found on the cause chain.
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

import com.qualara.ac.acbase.collections.VADouble;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.tsc.model.TSAcf;
import com.qualara.ac.tsc.model.TSDataSeries;
import com.qualara.ac.tsc.model.TSSpan;
import com.qualara.ac.tsc.model.arima.AMPowers;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;

import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * ARIMA through the stream executor: the director deals the targets to the mappers, which fit
 * their orders by conditional least squares, and exports the models.
 */
public class ArimaComponentTest {

	/**
	 * Starts at 10 with intercept 10(1 − phi), so the process mean is 10: if y[t−1] is 10, the
	 * expected y[t] is 10 too. A fixed seed gives the same series each run.
	 */
	static double[] ar1(long seed, int n, double phi) {
		Random random = new Random(seed);
		double[] y = new double[n];
		y[0] = 10;
		for (int t = 1; t < n; t++) {
			y[t] = 10 * (1 - phi) + phi * y[t - 1] + random.nextGaussian();
		}
		return y;
	}

	/**
	 * Builds one struct holding the region's target list, its (p, d, q) and, when given, a
	 * seasonal (P, D, Q) taken from the first three extra values.
	 */
	private static Parameter orders(String region, int p, int d, int q, Integer... seasonal) {
		Parameter targetList = TSRun.targetList(region);
		Parameter noSeasonal = new Parameter("noSeasonal", new ListParamValue(new IntParamValue(p), new IntParamValue(d), new IntParamValue(q)));
		StructParamValue struct = seasonal.length == 0 ? new StructParamValue(targetList, noSeasonal)
				: new StructParamValue(targetList, noSeasonal, new Parameter("seasonal", new ListParamValue(new IntParamValue(seasonal[0]),
						new IntParamValue(seasonal[1]), new IntParamValue(seasonal[2]))));
		return new Parameter("targetOrderList", new ListParamValue(struct));
	}

	@Test
	public void ar1FitGivesTheCoefficientOfTheSeries() throws Exception {
		// 300 points with phi 0.6; the first assertion only asks for the estimate to be within 0.1
		// of the true value.
		double[] y = ar1(11, 300, 0.6);
		Map<String, Document> docs = documents(TSRun.run(new ArimaComponent(), new Parameters(targets("north"), orders("north", 1, 0, 0)),
				series(new String[] {"north"}, y), tsdp(y.length), new UniTaskParallelMapComponent()));
		Document pmml = docs.get("PMML");
		String nonSeasonal = "//*[local-name()='TimeSeriesModel'][@modelName='0-0']//*[local-name()='NonseasonalComponent']";
		double phi = num(pmml, nonSeasonal + "/*[local-name()='AR']/*[local-name()='Array']");
		assertEquals(0.6, phi, 0.1);
		// conditional least squares of an AR(1) with a mean is the regression on the lagged series
		AMPowers lags = new AMPowers();
		lags.Reset(1);
		VADouble coef = new VADouble();
		TSAcf.LsFit(new TSDataSeries(y), new TSSpan(0, y.length), lags, true, new TSDataSeries(), coef, new VADouble());
		// coef index 1 is the lag coefficient and index 0 the intercept. The exported constant is
		// the mean intercept/(1 − phi): for example, an intercept of 4 with phi 0.6 gives 10.
		assertEquals(coef.get(1), phi, 1e-4);
		assertEquals(coef.get(0) / (1 - coef.get(1)), num(pmml, "//*[local-name()='ARIMA']/@constantTerm"), 1e-3);
		// The exported order p is 1.
		assertEquals(1, num(pmml, nonSeasonal + "/@p"), 0);
	}

	@Test
	public void ma1ExportsItsLastResidual() throws Exception {
		// An AR(1) series with phi 0.3 is fitted here as MA(1); only the exported residual's
		// consistency is checked.
		double[] y = ar1(5, 60, 0.3);
		Map<String, Document> docs = documents(TSRun.run(new ArimaComponent(), new Parameters(targets("north"), orders("north", 0, 0, 1)),
				series(new String[] {"north"}, y), tsdp(y.length), new UniTaskParallelMapComponent()));
		Document pmml = docs.get("PMML");
		String ma = "//*[local-name()='NonseasonalComponent']/*[local-name()='MA']/*[local-name()='";
		double theta = num(pmml, ma + "MACoefficients']/*[local-name()='Array']");
		double mean = num(pmml, "//*[local-name()='ARIMA']/@constantTerm");
		// conditional least squares: e(t) = y(t) - mean - theta e(t-1), from e(-1) = 0
		double e = 0.0;
		for (double v : y) {
			e = v - mean - theta * e;
		}
		// After the loop, e is the residual of the last observation, computed from the exported
		// theta and mean.
		assertEquals(e, num(pmml, ma + "Residuals']/*[local-name()='Array']"), 1e-9);
	}

	@Test
	public void seasonalOrdersWithoutSeasonAreRefused() {
		double[] y = ar1(3, 40, 0.5);
		// Seasonal order (1, 0, 0) with no seasons parameter set.
		Parameters params = new Parameters(targets("north"), orders("north", 0, 0, 0, 1, 0, 0));
		// getContainerChannel is called inside the lambda so the failure is thrown within
		// assertThrows, possibly wrapped by the executor.
		Throwable e = assertThrows(Throwable.class, () -> TSRun.run(new ArimaComponent(), params, series(new String[] {"north"}, y),
				tsdp(y.length), new UniTaskParallelMapComponent()).getContainerChannel());
		Throwable t = e;
		while (t != null && !(t instanceof ACException)) {
			t = t.getCause();
		}
		// The message is the thrown failure itself, shown if no ACException is on its chain.
		assertTrue(t != null, e.toString());
		assertEquals(ACMessages.SETTINGS_ERROR.getCode(), ((ACException) t).getLocMsg().getCode());
	}
}
