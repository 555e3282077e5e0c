package com.qualara.ac.tsc.model.builder;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tsc.forecast.TSFModel;
import com.qualara.ac.tsc.forecast.TSHistoricalFit;
import com.qualara.ac.tsc.i18n.Messages;
import com.qualara.ac.tsc.model.TSESBuilder;
import com.qualara.ac.tsc.model.TSSpan;
import com.qualara.ac.tsc.output.TrendSeasonType;
import com.qualara.ac.tsc.model.BFSharedConst;
import com.qualara.ac.tsc.settings.ArimaSettings;
import com.qualara.ac.tsc.settings.ESSettings;
import com.qualara.ac.tsc.settings.ExhaustiveArimaType;
import com.qualara.ac.tsc.settings.ExpertSettings;
import com.qualara.ac.tsc.settings.ModelSelectCriterion;
import com.qualara.ac.tsc.settings.TSModelType;
import com.qualara.ac.tsc.settings.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Builds the models of single series (univariate models) that the settings ask for, exponential
 * smoothing or ARIMA. The series is modelled from its first to its last valid point; the historical fits of the models of the
 * last series built are kept.
 */
public class UniBuilder {

	private final Settings settings;
	private List<TSHistoricalFit> historicalFit = new ArrayList<TSHistoricalFit>();

	public UniBuilder(Settings settings) {
		this.settings = settings;
	}

	/**
	 * @return the models of the series
	 * @throws ACException INVALID_DATA when the series has too few valid points for the model
	 */
	public TSFModel[] buildModel(double[] ySeries, FieldID fid) {
		historicalFit = new ArrayList<TSHistoricalFit>();
		int first = 0;
		while (first < ySeries.length && Double.isNaN(ySeries[first])) {
			first++;
		}
		int last = ySeries.length - 1;
		while (last >= first && Double.isNaN(ySeries[last])) {
			last--;
		}
		if (last < first) {
			throw new ACException(Messages.INVALID_DATA, fid);
		}
		TSSpan span = new TSSpan(first, last - first + 1);
		if (settings instanceof ArimaSettings) {
			TSFModel model = buildArima(ySeries, span, fid, (ArimaSettings) settings);
			model.setTarget(fid.toString());
			return new TSFModel[] {model};
		}
		if (settings instanceof ExpertSettings) {
			return buildExpert(ySeries, span, fid, (ExpertSettings) settings);
		}
		if (!(settings instanceof ESSettings)) {
			throw new ACException(ACMessages.SETTINGS_ERROR, settings.getModelType());
		}
		ESSettings es = (ESSettings) settings;
		TSFModel[] models;
		try {
			Object[] types = es.getTypes(fid);
			models = TSESBuilder.BuildModel(span, settings.getPeriod(), new TrendSeasonType[] {(TrendSeasonType) types[0], (TrendSeasonType) types[1]},
					(BFSharedConst.TSFunctionType) types[2], ySeries, historicalFit, settings);
		} catch (ACException e) {
			throw new ACException(Messages.INVALID_DATA, fid);
		}
		for (TSFModel model : models) {
			model.setTarget(fid.toString());
		}
		return models;
	}

	/**
	 * The Expert Modeler: builds the candidate models of the model types allowed (exponential
	 * smoothing when none is named) and keeps the best by the selection criterion, n ln(SSE/n) + k
	 * ln(n) (BIC) or + 2k (AIC), n residuals and k parameters. Exponential smoothing candidates are
	 * simple, Holt, damped and, with a season, additive and multiplicative seasonal ones without and
	 * with trend; ARIMA candidates are the orders of the ranges (lag ranges), or those whose
	 * nonseasonal and seasonal orders p+q and P+Q stay within their maximum sums. A candidate that
	 * cannot be built on the series is left out.
	 */
	private TSFModel[] buildExpert(double[] ySeries, TSSpan span, FieldID fid, ExpertSettings expert) {
		List<TSFModel> models = new ArrayList<TSFModel>();
		List<TSHistoricalFit> fits = new ArrayList<TSHistoricalFit>();
		List<Double> criteria = new ArrayList<Double>();
		List<TSModelType> types = expert.getModelTypes();
		boolean season = expert.isConsiderSeason() && expert.getPeriod() > 1;
		if (types.isEmpty() || types.contains(TSModelType.ES)) {
			List<TrendSeasonType[]> esTypes = new ArrayList<TrendSeasonType[]>();
			for (TrendSeasonType trend : new TrendSeasonType[] {TrendSeasonType.none, TrendSeasonType.additive, TrendSeasonType.damped}) {
				esTypes.add(new TrendSeasonType[] {trend, TrendSeasonType.none});
			}
			if (season) {
				for (TrendSeasonType seasonType : new TrendSeasonType[] {TrendSeasonType.additive, TrendSeasonType.multiplicative}) {
					esTypes.add(new TrendSeasonType[] {TrendSeasonType.none, seasonType});
					esTypes.add(new TrendSeasonType[] {TrendSeasonType.additive, seasonType});
				}
			}
			for (TrendSeasonType[] esType : esTypes) {
				List<TSHistoricalFit> fit = new ArrayList<TSHistoricalFit>();
				try {
					TSFModel model = TSESBuilder.BuildModel(span, expert.getPeriod(), esType, BFSharedConst.TSFunctionType.kNone, ySeries, fit,
							expert)[0];
					add(models, fits, criteria, model, fit.get(0), expert);
				} catch (ACException e) {
					// the candidate does not suit the series
				}
			}
		}
		if (types.contains(TSModelType.Arima) || types.contains(TSModelType.ExhaustiveArima)) {
			ArimaSettings arima = new ArimaSettings();
			arima.setPeriod(expert.getPeriod());
			for (int[] orders : arimaOrders(expert, season)) {
				arima.setOrders(fid, orders);
				int before = historicalFit.size();
				try {
					TSFModel model = buildArima(ySeries, span, fid, arima);
					add(models, fits, criteria, model, historicalFit.get(before), expert);
				} catch (ACException e) {
					// the candidate does not suit the series
				}
			}
		}
		if (models.isEmpty()) {
			throw new ACException(Messages.NO_MODEL_BUILT, fid);
		}
		Integer[] order = new Integer[models.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		Arrays.sort(order, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				return Double.compare(criteria.get(a), criteria.get(b));
			}
		});
		int keep = Math.min(expert.getMaxOutputModels(), order.length);
		TSFModel[] result = new TSFModel[keep];
		historicalFit = new ArrayList<TSHistoricalFit>();
		for (int i = 0; i < keep; i++) {
			result[i] = models.get(order[i]);
			result[i].setTarget(fid.toString());
			historicalFit.add(fits.get(order[i]));
		}
		return result;
	}

	private static void add(List<TSFModel> models, List<TSHistoricalFit> fits, List<Double> criteria, TSFModel model, TSHistoricalFit fit,
			ExpertSettings expert) {
		double sse = 0.0;
		int n = 0;
		for (double r : fit.GetNoiseResiduals()) {
			if (!Double.isNaN(r)) {
				sse += r * r;
				n++;
			}
		}
		int k = model.getNumParams();
		double penalty = expert.getCriterion() == ModelSelectCriterion.AIC ? 2.0 * k : k * Math.log(n);
		models.add(model);
		fits.add(fit);
		criteria.add(n * Math.log(Math.max(sse, 1e-300) / n) + penalty);
	}

	/**
	 * @return the ARIMA orders p, d, q, P, D, Q that the Expert Modeler searches
	 */
	static List<int[]> arimaOrders(ExpertSettings expert, boolean season) {
		int[] zero = {0};
		int[] ps = expert.getpRange();
		int[] qs = expert.getqRange();
		int[] ds = expert.getdRange();
		int[] sPs = season ? expert.getPRange() : zero;
		int[] sQs = season ? expert.getQRange() : zero;
		int[] sDs = season ? expert.getDRange() : zero;
		boolean sums = expert.getExhaustiveArimaType() == ExhaustiveArimaType.MaxOrderSum;
		if (sums) {
			ps = ExpertSettings.range(0, expert.getMaxOrderT1());
			qs = ps;
			sPs = season ? ExpertSettings.range(0, expert.getMaxOrderT2()) : zero;
			sQs = sPs;
		}
		List<int[]> result = new ArrayList<int[]>();
		for (int d : ds) {
			for (int sD : sDs) {
				for (int p : ps) {
					for (int q : qs) {
						for (int sP : sPs) {
							for (int sQ : sQs) {
								if (sums && (p + q > expert.getMaxOrderT1() || sP + sQ > expert.getMaxOrderT2())) {
									continue;
								}
								result.add(new int[] {p, d, q, sP, sD, sQ});
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Fits an ARIMA model by conditional least squares: the coefficients (and the mean of the
	 * differenced series) that minimise the sum of squared residuals, the residuals before the
	 * first full set of autoregressive lags and earlier residuals being taken as 0. Missing values
	 * inside the span are interpolated linearly.
	 */
	private TSFModel buildArima(double[] ySeries, TSSpan span, FieldID fid, ArimaSettings arimaSettings) {
		final int[] orders = arimaSettings.getOrders(fid);
		int period = Math.max(arimaSettings.getPeriod(), 1);
		final TSFModel model = new TSFModel(orders, period, arimaSettings.isIncludeConst(fid), arimaSettings.getTransformationType(fid));
		int n = span.Length();
		final double[] y = new double[n];
		for (int t = 0; t < n; t++) {
			double v = ySeries[span.Begin() + t];
			if (!Double.isNaN(v)) {
				if ((model.getTransformation() == BFSharedConst.TSFunctionType.kLog && v <= 0) || v < 0
						&& model.getTransformation() == BFSharedConst.TSFunctionType.kSqrt) {
					throw new ACException(Messages.INVALID_DATA, fid);
				}
				v = model.transform(v);
			}
			y[t] = v;
		}
		interpolate(y);
		// the differenced series
		double[] w = y.clone();
		for (int i = 0; i < orders[1]; i++) {
			w = difference(w, 1);
		}
		for (int i = 0; i < orders[4]; i++) {
			w = difference(w, period);
		}
		final double[] diffed = w;
		final int maxAR = orders[0] + orders[3] * period;
		if (diffed.length - maxAR < model.getNumParams() + 1) {
			throw new ACException(Messages.INVALID_DATA, fid);
		}
		double[] start = new double[model.getNumParams()];
		if (model.isIncludeConstant()) {
			double sum = 0.0;
			for (double v : diffed) {
				sum += v;
			}
			start[0] = sum / diffed.length;
		}
		final double[] residuals = new double[diffed.length];
		double[] best = TSESBuilder.minimize(new TSESBuilder.Objective() {
			public double value(double[] parms) {
				model.SetParmAll(parms);
				return residuals(model, diffed, maxAR, residuals);
			}
		}, start, false, 0.1);
		// a second pass from the first optimum
		best = TSESBuilder.minimize(new TSESBuilder.Objective() {
			public double value(double[] parms) {
				model.SetParmAll(parms);
				return residuals(model, diffed, maxAR, residuals);
			}
		}, best, false, 0.05);
		model.SetParmAll(best);
		double sse = residuals(model, diffed, maxAR, residuals);
		int count = diffed.length - maxAR;
		int df = count - model.getNumParams();
		model.setErrorStats(sse / (df > 0 ? df : count), count);

		historicalFit.add(applyArima(model, ySeries, span, null));
		return model;
	}

	/**
	 * Runs a model over a series up to a point: its historical fit, and the state after the point
	 * from which it forecasts. Scoring runs models built on other data this way.
	 * @param end the index after the last point used
	 * @param xs the series of the model's predictors, in its order (null without predictors)
	 * @return the historical fit of the model on the series
	 * @throws ACException INVALID_DATA when the series has too few valid points before end
	 */
	public static TSHistoricalFit applyModel(TSFModel model, double[] ySeries, int end, double[][] xs) {
		int first = 0;
		while (first < end && Double.isNaN(ySeries[first])) {
			first++;
		}
		if (end - first < 2) {
			throw new ACException(Messages.INVALID_DATA, model.getTarget());
		}
		TSSpan span = new TSSpan(first, end - first);
		if (model.isArima()) {
			return applyArima(model, ySeries, span, xs);
		}
		double[] y = new double[end];
		for (int t = 0; t < end; t++) {
			y[t] = Double.isNaN(ySeries[t]) ? Double.NaN : model.transform(ySeries[t]);
		}
		double[] fitted = new double[end];
		double[] resid = new double[end];
		TSESBuilder.smooth(model, y, first, fitted, resid);
		return new TSHistoricalFit(fitted, resid);
	}

	/**
	 * The residuals of an ARIMA model over the span, its historical fit, and its state after the
	 * span; with predictors xs, those of the series less beta times the predictors.
	 */
	private static TSHistoricalFit applyArima(TSFModel model, double[] ySeries, TSSpan span, double[][] xs) {
		int[] orders = model.getOrders();
		int period = model.getPeriod();
		int n = span.Length();
		double[] y = new double[n];
		double[] reg = new double[n];
		double[] beta = model.getPredictorCoef();
		for (int t = 0; t < n; t++) {
			double v = ySeries[span.Begin() + t];
			for (int j = 0; j < beta.length; j++) {
				reg[t] += beta[j] * (xs == null || xs[j] == null || xs[j].length <= span.Begin() + t ? Double.NaN : xs[j][span.Begin() + t]);
			}
			y[t] = Double.isNaN(v) ? v : model.transform(v) - reg[t];
		}
		interpolate(y);
		double[] w = y.clone();
		for (int i = 0; i < orders[1]; i++) {
			w = difference(w, 1);
		}
		for (int i = 0; i < orders[4]; i++) {
			w = difference(w, period);
		}
		int maxAR = orders[0] + orders[3] * period;
		double[] residuals = new double[w.length];
		residuals(model, w, maxAR, residuals);
		int offset = span.Begin() + (n - w.length);
		double[] fitted = new double[ySeries.length];
		double[] noise = new double[ySeries.length];
		Arrays.fill(fitted, Double.NaN);
		Arrays.fill(noise, Double.NaN);
		for (int i = maxAR; i < w.length; i++) {
			int t = offset + i;
			noise[t] = residuals[i];
			fitted[t] = model.backTransform(y[t - span.Begin()] + reg[t - span.Begin()] - residuals[i]);
		}
		int keep = Math.min(n, model.arPolynomial(true).length);
		double[] history = new double[keep];
		System.arraycopy(y, n - keep, history, 0, keep);
		int keepErrors = Math.min(residuals.length, model.maPolynomial().length);
		double[] lastErrors = new double[keepErrors];
		System.arraycopy(residuals, residuals.length - keepErrors, lastErrors, 0, keepErrors);
		model.setArimaState(history, lastErrors, span.End() - 1);
		return new TSHistoricalFit(fitted, noise);
	}

	/**
	 * Residuals of the ARIMA model over the differenced series, from the first point with all
	 * autoregressive lags (earlier residuals 0).
	 * @return the sum of squared residuals
	 */
	static double residuals(TSFModel model, double[] w, int start, double[] e) {
		double[] a = model.arPolynomial(false);
		double[] b = model.maPolynomial();
		double mean = model.getMean();
		double sse = 0.0;
		for (int t = 0; t < w.length; t++) {
			if (t < start) {
				e[t] = 0.0;
				continue;
			}
			double pred = 0.0;
			for (int k = 1; k <= a.length && t - k >= 0; k++) {
				pred += a[k - 1] * (w[t - k] - mean);
			}
			for (int k = 1; k <= b.length && t - k >= 0; k++) {
				pred += b[k - 1] * e[t - k];
			}
			e[t] = (w[t] - mean) - pred;
			sse += e[t] * e[t];
			if (Double.isInfinite(sse)) {
				return Double.MAX_VALUE;
			}
		}
		return sse;
	}

	static double[] difference(double[] w, int lag) {
		double[] result = new double[Math.max(0, w.length - lag)];
		for (int t = 0; t < result.length; t++) {
			result[t] = w[t + lag] - w[t];
		}
		return result;
	}

	/**
	 * Fills missing values between valid ones on the line between them.
	 */
	static void interpolate(double[] y) {
		int prev = -1;
		for (int t = 0; t < y.length; t++) {
			if (Double.isNaN(y[t])) {
				continue;
			}
			if (prev >= 0 && t - prev > 1) {
				for (int i = prev + 1; i < t; i++) {
					y[i] = y[prev] + (y[t] - y[prev]) * (i - prev) / (t - prev);
				}
			}
			prev = t;
		}
	}

	public List<TSHistoricalFit> getHistoricalFit() {
		return historicalFit;
	}
}
