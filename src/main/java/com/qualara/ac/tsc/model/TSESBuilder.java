package com.qualara.ac.tsc.model;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.tsc.forecast.TSFModel;
import com.qualara.ac.tsc.forecast.TSHistoricalFit;
import com.qualara.ac.tsc.i18n.Messages;
import com.qualara.ac.tsc.output.TrendSeasonType;
import com.qualara.ac.tsc.settings.Settings;

import java.util.Arrays;
import java.util.List;

/**
 * Builds exponential smoothing models. The smoothing weights (alpha for the level, gamma for the
 * trend, delta for the season) and the damping phi are those in (0,1) that minimise the sum of
 * squared one step ahead errors over the span, found with the Nelder-Mead simplex. The state
 * starts from the first points: the first value (or the mean of the first season) for the level,
 * the first difference (or the change between the first two seasons) for the trend, and the
 * deviations of the first season from its mean for the season.
 */
public class TSESBuilder {

	private static final int MAX_ITERATIONS = 400;

	/**
	 * Builds the model of the series values over the span.
	 * @param span the points to model
	 * @param seasonLength the period of the season
	 * @param esType the trend and season types; null for simple exponential smoothing
	 * @param transformation the transformation of the series
	 * @param values the series, missing values NaN
	 * @param fits receives the historical fit of the model, when not null
	 * @param settings the settings of the component
	 * @return the model
	 * @throws ACException INVALID_DATA when the span is too short for the model, or a
	 *             multiplicative or transformed model meets values that are not positive
	 */
	public static TSFModel[] BuildModel(TSSpan span, int seasonLength, TrendSeasonType[] esType, BFSharedConst.TSFunctionType transformation,
			double[] values, List<TSHistoricalFit> fits, Settings settings) {
		TrendSeasonType trendType = esType == null ? TrendSeasonType.none : esType[0];
		TrendSeasonType seasonType = esType == null ? TrendSeasonType.none : esType[1];
		final TSFModel model = new TSFModel(trendType, seasonType, seasonLength, transformation);
		int m = model.getPeriod();
		boolean positive = transformation == BFSharedConst.TSFunctionType.kLog || trendType == TrendSeasonType.multiplicative
				|| seasonType == TrendSeasonType.multiplicative;
		final double[] y = new double[span.End()];
		int valid = 0;
		for (int t = 0; t < y.length; t++) {
			y[t] = t < span.Begin() ? Double.NaN : values[t];
			if (Double.isNaN(y[t])) {
				continue;
			}
			if ((positive && y[t] <= 0) || (transformation == BFSharedConst.TSFunctionType.kSqrt && y[t] < 0)) {
				throw new ACException(Messages.INVALID_DATA);
			}
			y[t] = model.transform(y[t]);
			valid++;
		}
		int needed = seasonType == TrendSeasonType.none ? model.getNumParams() + 2 : m + model.getNumParams() + 1;
		if (valid < needed || Double.isNaN(y[span.Begin()])) {
			throw new ACException(Messages.INVALID_DATA);
		}

		double[] start = new double[model.getNumParams()];
		int k = 0;
		start[k++] = 0.3;
		if (trendType != TrendSeasonType.none) {
			start[k++] = 0.1;
		}
		if (trendType == TrendSeasonType.damped) {
			start[k++] = 0.9;
		}
		if (seasonType != TrendSeasonType.none) {
			start[k++] = 0.1;
		}
		final int begin = span.Begin();
		double[] best = minimize(new Objective() {
			public double value(double[] parms) {
				model.SetParmAll(parms);
				return smooth(model, y, begin, null, null);
			}
		}, start);
		model.SetParmAll(best);
		double[] fitted = new double[y.length];
		double[] resid = new double[y.length];
		double sse = smooth(model, y, begin, fitted, resid);
		int n = 0;
		for (double r : resid) {
			if (!Double.isNaN(r)) {
				n++;
			}
		}
		int df = n - model.getNumParams();
		model.setErrorStats(sse / (df > 0 ? df : Math.max(n, 1)), n);
		if (fits != null) {
			fits.add(new TSHistoricalFit(fitted, resid));
		}
		return new TSFModel[] {model};
	}

	/**
	 * Runs the smoothing over the series from begin, leaves the final state in the model and
	 * fills the fitted values (on the series' scale) and residuals when they are not null.
	 * @return the sum of squared one step ahead errors
	 */
	public static double smooth(TSFModel model, double[] y, int begin, double[] fitted, double[] resid) {
		TrendSeasonType trendType = model.getTrendType();
		TrendSeasonType seasonType = model.getSeasonType();
		int m = model.getPeriod();
		boolean seasonal = seasonType != TrendSeasonType.none;
		double alpha = model.getAlpha();
		double gamma = model.getGamma();
		double delta = model.getDelta();
		double phi = model.getPhi();
		if (fitted != null) {
			Arrays.fill(fitted, Double.NaN);
			Arrays.fill(resid, Double.NaN);
		}
		double[] s = new double[m];
		double l;
		double b = trendType == TrendSeasonType.multiplicative ? 1.0 : 0.0;
		int t0;
		if (seasonal) {
			l = mean(y, begin, begin + m);
			if (y.length >= begin + 2 * m) {
				double l2 = mean(y, begin + m, begin + 2 * m);
				if (!Double.isNaN(l2) && trendType != TrendSeasonType.none) {
					b = trendType == TrendSeasonType.multiplicative ? Math.pow(l2 / l, 1.0 / m) : (l2 - l) / m;
				}
			}
			for (int t = begin; t < begin + m; t++) {
				double v = Double.isNaN(y[t]) ? l : y[t];
				s[t % m] = seasonType == TrendSeasonType.multiplicative ? v / l : v - l;
			}
			t0 = begin + m;
		} else {
			l = y[begin];
			if (trendType != TrendSeasonType.none && begin + 1 < y.length && !Double.isNaN(y[begin + 1])) {
				b = trendType == TrendSeasonType.multiplicative ? y[begin + 1] / y[begin] : y[begin + 1] - y[begin];
			}
			t0 = begin + 1;
		}
		double sse = 0.0;
		for (int t = t0; t < y.length; t++) {
			double projected;
			switch (trendType) {
			case additive:
				projected = l + b;
				break;
			case damped:
				projected = l + phi * b;
				break;
			case multiplicative:
				projected = l * b;
				break;
			default:
				projected = l;
			}
			double season = s[t % m];
			double yhat = model.withSeason(projected, season);
			double value = y[t];
			if (Double.isNaN(value)) {
				value = yhat;
			} else {
				double e = value - yhat;
				sse += e * e;
				if (fitted != null) {
					fitted[t] = model.backTransform(yhat);
					resid[t] = e;
				}
			}
			double deseasoned = seasonType == TrendSeasonType.multiplicative ? value / season
					: seasonType == TrendSeasonType.additive ? value - season : value;
			double newLevel = alpha * deseasoned + (1 - alpha) * projected;
			switch (trendType) {
			case additive:
				b = gamma * (newLevel - l) + (1 - gamma) * b;
				break;
			case damped:
				b = gamma * (newLevel - l) + (1 - gamma) * phi * b;
				break;
			case multiplicative:
				b = gamma * (newLevel / l) + (1 - gamma) * b;
				break;
			default:
				break;
			}
			if (seasonType == TrendSeasonType.multiplicative) {
				s[t % m] = delta * (value / newLevel) + (1 - delta) * season;
			} else if (seasonType == TrendSeasonType.additive) {
				s[t % m] = delta * (value - newLevel) + (1 - delta) * season;
			}
			l = newLevel;
		}
		model.setState(l, b, s, y.length - 1);
		return sse;
	}

	private static double mean(double[] y, int from, int to) {
		double sum = 0.0;
		int n = 0;
		for (int t = from; t < to && t < y.length; t++) {
			if (!Double.isNaN(y[t])) {
				sum += y[t];
				n++;
			}
		}
		return n == 0 ? Double.NaN : sum / n;
	}

	/**
	 * A function of the parameters in (0,1) to minimise.
	 */
	public interface Objective {
		double value(double[] parms);
	}

	/**
	 * Nelder-Mead simplex over the parameters, kept in (0,1) through the logistic function.
	 */
	static double[] minimize(final Objective objective, double[] start) {
		return minimize(objective, start, true, 1.0);
	}

	/**
	 * Nelder-Mead simplex from the start point.
	 * @param bounded whether the parameters are kept in (0,1), through the logistic function
	 * @param size the size of the first simplex
	 * @return the parameters that give the least value found
	 */
	public static double[] minimize(final Objective objective, double[] start, final boolean bounded, double size) {
		int k = start.length;
		if (k == 0) {
			return start;
		}
		double[][] simplex = new double[k + 1][];
		double[] f = new double[k + 1];
		simplex[0] = new double[k];
		for (int i = 0; i < k; i++) {
			simplex[0][i] = bounded ? Math.log(start[i] / (1 - start[i])) : start[i];
		}
		for (int j = 1; j <= k; j++) {
			simplex[j] = simplex[0].clone();
			simplex[j][j - 1] += size;
		}
		Objective checked = new Objective() {
			public double value(double[] parms) {
				double v = objective.value(bounded ? logistic(parms) : parms);
				return Double.isNaN(v) ? Double.MAX_VALUE : v;
			}
		};
		for (int j = 0; j <= k; j++) {
			f[j] = checked.value(simplex[j]);
		}
		for (int iter = 0; iter < MAX_ITERATIONS * k; iter++) {
			// order: best first
			for (int i = 1; i <= k; i++) {
				for (int j = i; j > 0 && f[j] < f[j - 1]; j--) {
					double tf = f[j];
					f[j] = f[j - 1];
					f[j - 1] = tf;
					double[] tx = simplex[j];
					simplex[j] = simplex[j - 1];
					simplex[j - 1] = tx;
				}
			}
			if (Math.abs(f[k] - f[0]) <= 1e-12 * (Math.abs(f[0]) + 1e-12)) {
				break;
			}
			double[] centroid = new double[k];
			for (int j = 0; j < k; j++) {
				for (int i = 0; i < k; i++) {
					centroid[i] += simplex[j][i] / k;
				}
			}
			double[] reflected = step(centroid, simplex[k], -1.0);
			double fr = checked.value(reflected);
			if (fr < f[0]) {
				double[] expanded = step(centroid, simplex[k], -2.0);
				double fe = checked.value(expanded);
				if (fe < fr) {
					simplex[k] = expanded;
					f[k] = fe;
				} else {
					simplex[k] = reflected;
					f[k] = fr;
				}
			} else if (fr < f[k - 1]) {
				simplex[k] = reflected;
				f[k] = fr;
			} else {
				double[] contracted = step(centroid, simplex[k], 0.5);
				double fc = checked.value(contracted);
				if (fc < f[k]) {
					simplex[k] = contracted;
					f[k] = fc;
				} else {
					for (int j = 1; j <= k; j++) {
						simplex[j] = step(simplex[0], simplex[j], 0.5);
						f[j] = checked.value(simplex[j]);
					}
				}
			}
		}
		int bestIndex = 0;
		for (int j = 1; j <= k; j++) {
			if (f[j] < f[bestIndex]) {
				bestIndex = j;
			}
		}
		return bounded ? logistic(simplex[bestIndex]) : simplex[bestIndex];
	}

	/**
	 * @return centroid + factor * (point - centroid)
	 */
	private static double[] step(double[] centroid, double[] point, double factor) {
		double[] result = new double[centroid.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = centroid[i] + factor * (point[i] - centroid[i]);
		}
		return result;
	}

	private static double[] logistic(double[] x) {
		double[] result = new double[x.length];
		for (int i = 0; i < x.length; i++) {
			result[i] = 1.0 / (1.0 + Math.exp(-x[i]));
		}
		return result;
	}
}
