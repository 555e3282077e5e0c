package com.qualara.ac.tsc.model.garch;

import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tsc.forecast.TSFModel;
import com.qualara.ac.tsc.forecast.TSHistoricalFit;
import com.qualara.ac.tsc.model.BFSharedConst;
import com.qualara.ac.tsc.model.TSSpan;
import com.qualara.ac.tsc.model.builder.UniBuilder;
import com.qualara.ac.tsc.settings.ArimaSettings;

import java.util.Arrays;

/**
 * Starting values of a GARCH model: the ARMA model of the mean, fitted by conditional least
 * squares, and variance parameters that give the variance of its residuals.
 */
public class GARCHInitialEstimate {

	/** Starting weights of the squared errors and of the variances, summed over their lags. */
	static final double ALPHA = 0.1;
	static final double BETA = 0.8;

	/**
	 * @return the ARMA(P,Q) model with a constant of the series over the span, and its historical
	 *         fit; the fit is null when the model cannot be built on the series
	 */
	public static Tuple2<TSFModel, TSHistoricalFit> initAMModel(double[] ySeries, TSSpan span, int P, int Q) {
		ArimaSettings arima = new ArimaSettings();
		FieldID fid = new FieldID(new int[] {0});
		arima.setOrders(fid, new int[] {P, 0, Q, 0, 0, 0});
		double[] y = new double[ySeries.length];
		Arrays.fill(y, Double.NaN);
		System.arraycopy(ySeries, span.Begin(), y, span.Begin(), span.Length());
		UniBuilder builder = new UniBuilder(arima);
		try {
			TSFModel model = builder.buildModel(y, fid)[0];
			return new Tuple2<TSFModel, TSHistoricalFit>(model, builder.getHistoricalFit().get(0));
		} catch (ACException e) {
			return new Tuple2<TSFModel, TSHistoricalFit>(new TSFModel(new int[] {P, 0, Q, 0, 0, 0}, 1, true,
					BFSharedConst.TSFunctionType.kNone), null);
		}
	}

	/** The largest AR and MA orders that are chosen among. */
	static final int MAX_ORDER = 2;

	/**
	 * The ARMA model of the orders of the settings; an order given as -1 is chosen, from 0 to
	 * {@link #MAX_ORDER}, as the one whose model has the least BIC, n ln(SSE/n) + k ln(n), and set
	 * in the settings.
	 */
	public static Tuple2<TSFModel, TSHistoricalFit> initAMModel(double[] ySeries, TSSpan span, GARCHSettings settings) {
		int[] ps = settings.getAr_P() < 0 ? new int[] {0, 1, 2} : new int[] {settings.getAr_P()};
		int[] qs = settings.getMa_Q() < 0 ? new int[] {0, 1, 2} : new int[] {settings.getMa_Q()};
		Tuple2<TSFModel, TSHistoricalFit> best = null;
		double bestBic = Double.POSITIVE_INFINITY;
		for (int P : ps) {
			for (int Q : qs) {
				Tuple2<TSFModel, TSHistoricalFit> fit = initAMModel(ySeries, span, P, Q);
				if (fit.second == null) {
					continue;
				}
				double sse = 0.0;
				int n = 0;
				for (double r : fit.second.GetNoiseResiduals()) {
					if (!Double.isNaN(r)) {
						sse += r * r;
						n++;
					}
				}
				double bic = n * Math.log(Math.max(sse, 1e-300) / n) + fit.first.getNumParams() * Math.log(n);
				if (best == null || bic < bestBic) {
					best = fit;
					bestBic = bic;
				}
			}
		}
		if (best == null) {
			best = initAMModel(ySeries, span, ps[0], qs[0]);
		}
		settings.setAr_P(best.first.getOrders()[0]);
		settings.setMa_Q(best.first.getOrders()[2]);
		return best;
	}

	/**
	 * @return the starting parameters, in the order of {@link GARCHModel}: the mean, omega, the
	 *         weights of the q squared errors and of the p variances, then the AR and MA
	 *         coefficients of the ARMA model; the variance weights sum to {@link #ALPHA} and
	 *         {@link #BETA}, and omega makes the variance that of the residuals (of the series when
	 *         the ARMA model has no fit)
	 */
	public static double[] getInitValue(double variance, Tuple2<TSFModel, TSHistoricalFit> initResult, int p, int q) {
		TSFModel arma = initResult.first;
		double residualVariance = initResult.second == null ? variance : arma.getSigma2();
		if (!(residualVariance > 0)) {
			residualVariance = variance;
		}
		double[] ar = arma.getAR();
		double[] ma = arma.getMA();
		double[] result = new double[2 + q + p + ar.length + ma.length];
		int k = 0;
		result[k++] = initResult.second == null ? 0.0 : arma.getMean();
		result[k++] = residualVariance * ((q > 0 ? 1 - ALPHA : 1) - (p > 0 ? BETA : 0));
		for (int i = 0; i < q; i++) {
			result[k++] = ALPHA / q;
		}
		for (int i = 0; i < p; i++) {
			result[k++] = BETA / p;
		}
		System.arraycopy(ar, 0, result, k, ar.length);
		System.arraycopy(ma, 0, result, k + ar.length, ma.length);
		return result;
	}
}
