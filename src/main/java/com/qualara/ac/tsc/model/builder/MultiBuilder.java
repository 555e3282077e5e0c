package com.qualara.ac.tsc.model.builder;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tsc.forecast.TSFModel;
import com.qualara.ac.tsc.forecast.TSHistoricalFit;
import com.qualara.ac.tsc.i18n.Messages;
import com.qualara.ac.tsc.model.BFSharedConst;
import com.qualara.ac.tsc.model.TSESBuilder;
import com.qualara.ac.tsc.model.TSSpan;
import com.qualara.ac.tsc.model.data.TimeSeriesData;
import com.qualara.ac.tsc.settings.ArimaSettings;
import com.qualara.ac.tsc.settings.ComplexField;
import com.qualara.ac.tsc.settings.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.QRDecomposition;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * Builds ARIMA models of targets with predictors (regression with ARIMA errors): the target less
 * beta times its predictors, at the same points, follows the ARIMA model of the target's orders.
 * The coefficients, with the ARIMA ones, are fitted by conditional least squares on the series
 * differenced as the orders say. A target without predictors gets its univariate model. The
 * predictors' values after the target's last point come from the data; a predictor without them
 * gets a model of its own (simple exponential smoothing), collected for forecasting.
 */
public class MultiBuilder {

	/** Series types: the future values of the predictor come from the data. */
	public static final int FUTURE_FROM_DATA = 0;
	/** Series types: the future values of the predictor are forecast by its own model. */
	public static final int FUTURE_FROM_MODEL = 1;

	private final Settings settings;
	private final Map<FieldID, TSFModel> predictorModels;
	private List<TSHistoricalFit> historicalFit = new ArrayList<TSHistoricalFit>();
	private List<FieldID> predictors = new ArrayList<FieldID>();
	private int[] seriesTypes = new int[0];
	private FieldID target;

	/**
	 * @param predictorModels gets the models built for predictors
	 */
	public MultiBuilder(Settings settings, Map<FieldID, TSFModel> predictorModels) {
		this.settings = settings;
		this.predictorModels = predictorModels;
	}

	/**
	 * @param allData the series of the data
	 * @param buildPredictorModels whether predictors without future values get models of their own
	 * @param predictorIsAll whether all series but the target and the excluded are predictors
	 * @return the model of the target
	 * @throws ACException INVALID_DATA when the target is missing or has too few valid points
	 */
	public TSFModel[] buildModel(Map<FieldID, TimeSeriesData> allData, ComplexField field, boolean buildPredictorModels, boolean predictorIsAll) {
		target = field.getTarget();
		historicalFit = new ArrayList<TSHistoricalFit>();
		predictors = new ArrayList<FieldID>();
		seriesTypes = new int[0];
		TimeSeriesData data = allData.get(target);
		if (data == null) {
			throw new ACException(Messages.INVALID_DATA, target);
		}
		double[] ySeries = data.toArray();
		int first = 0;
		while (first < ySeries.length && Double.isNaN(ySeries[first])) {
			first++;
		}
		int last = data.lastValid();
		if (last < first) {
			throw new ACException(Messages.INVALID_DATA, target);
		}
		TSSpan span = new TSSpan(first, last - first + 1);
		List<double[]> xs = new ArrayList<double[]>();
		for (FieldID fid : predictorIsAll ? allData.keySet() : field.getPredictors()) {
			if (fid.equals(target) || predictorIsAll && field.getExcluded().contains(fid) || !allData.containsKey(fid)) {
				continue;
			}
			double[] x = new double[span.Length()];
			double[] predictor = allData.get(fid).toArray();
			System.arraycopy(predictor, Math.min(first, predictor.length), x, 0, Math.max(0, Math.min(x.length, predictor.length - first)));
			if (predictor.length < last + 1) {
				Arrays.fill(x, Math.max(0, predictor.length - first), x.length, Double.NaN);
			}
			UniBuilder.interpolate(x);
			if (!Double.isNaN(x[0]) && !Double.isNaN(x[x.length - 1])) {
				predictors.add(fid);
				xs.add(x);
			}
		}
		if (predictors.isEmpty()) {
			UniBuilder uni = new UniBuilder(settings);
			TSFModel[] models = uni.buildModel(ySeries, target);
			historicalFit = uni.getHistoricalFit();
			return models;
		}
		TSFModel model = fit(ySeries, span, xs);
		model.setTarget(target.toString());

		// the values of the predictors after the last point of the target
		int h = Math.max(settings.getScoreSettings().getForecastSpan(), 0);
		double[][] futures = new double[predictors.size()][h];
		seriesTypes = new int[predictors.size()];
		for (int j = 0; j < predictors.size(); j++) {
			TimeSeriesData x = allData.get(predictors.get(j));
			double[] values = x.toArray();
			for (int i = 0; i < h; i++) {
				futures[j][i] = last + 1 + i < values.length ? values[last + 1 + i] : Double.NaN;
			}
			if (x.lastValid() < last + h && buildPredictorModels) {
				seriesTypes[j] = FUTURE_FROM_MODEL;
				if (!predictorModels.containsKey(predictors.get(j))) {
					predictorModels.put(predictors.get(j), predictorModel(x));
				}
			}
		}
		model.setPredictorFutures(futures);
		return new TSFModel[] {model};
	}

	/**
	 * @return a simple exponential smoothing model of a predictor, over its valid points
	 */
	private TSFModel predictorModel(TimeSeriesData x) {
		double[] values = x.toArray();
		int first = 0;
		while (Double.isNaN(values[first])) {
			first++;
		}
		TSFModel model = TSESBuilder.BuildModel(new TSSpan(first, x.lastValid() - first + 1), settings.getPeriod(), null,
				BFSharedConst.TSFunctionType.kNone, values, null, settings)[0];
		model.setTarget(x.getFieldID().toString());
		return model;
	}

	/**
	 * Fits the model by conditional least squares, from the least squares regression of the
	 * differenced target on the differenced predictors.
	 */
	private TSFModel fit(double[] ySeries, TSSpan span, List<double[]> xs) {
		ArimaSettings arimaSettings = (ArimaSettings) settings;
		int[] orders = arimaSettings.getOrders(target);
		int period = Math.max(arimaSettings.getPeriod(), 1);
		final TSFModel model = new TSFModel(orders, period, arimaSettings.isIncludeConst(target), arimaSettings.getTransformationType(target));
		String[] names = new String[predictors.size()];
		for (int j = 0; j < names.length; j++) {
			names[j] = predictors.get(j).toString();
		}
		model.setPredictors(names);
		int n = span.Length();
		double[] y = new double[n];
		for (int t = 0; t < n; t++) {
			double v = ySeries[span.Begin() + t];
			if (!Double.isNaN(v)) {
				if ((model.getTransformation() == BFSharedConst.TSFunctionType.kLog && v <= 0) || v < 0
						&& model.getTransformation() == BFSharedConst.TSFunctionType.kSqrt) {
					throw new ACException(Messages.INVALID_DATA, target);
				}
				v = model.transform(v);
			}
			y[t] = v;
		}
		UniBuilder.interpolate(y);
		final double[] wy = differenced(y, orders, period);
		final double[][] wx = new double[xs.size()][];
		for (int j = 0; j < wx.length; j++) {
			wx[j] = differenced(xs.get(j), orders, period);
		}
		final int maxAR = orders[0] + orders[3] * period;
		if (wy.length - maxAR < model.getNumParams() + 1) {
			throw new ACException(Messages.INVALID_DATA, target);
		}
		// start: the regression of the differenced series, with the ARMA coefficients 0
		int k = model.getNumParams();
		int c = model.isIncludeConstant() ? 1 : 0;
		RealMatrix design = new Array2DRowRealMatrix(wy.length, c + wx.length);
		for (int t = 0; t < wy.length; t++) {
			if (c == 1) {
				design.setEntry(t, 0, 1.0);
			}
			for (int j = 0; j < wx.length; j++) {
				design.setEntry(t, c + j, wx[j][t]);
			}
		}
		double[] ols = new QRDecomposition(design).getSolver().solve(new ArrayRealVector(wy)).toArray();
		double[] start = new double[k];
		if (c == 1) {
			start[0] = ols[0];
		}
		System.arraycopy(ols, c, start, k - wx.length, wx.length);
		final double[] w = new double[wy.length];
		final double[] residuals = new double[wy.length];
		TSESBuilder.Objective objective = new TSESBuilder.Objective() {
			public double value(double[] parms) {
				model.SetParmAll(parms);
				return UniBuilder.residuals(model, noise(model, wy, wx, w), maxAR, residuals);
			}
		};
		double[] best = TSESBuilder.minimize(objective, start, false, 0.1);
		best = TSESBuilder.minimize(objective, best, false, 0.05);
		model.SetParmAll(best);
		double sse = objective.value(best);
		int count = wy.length - maxAR;
		int df = count - model.getNumParams();
		model.setErrorStats(sse / (df > 0 ? df : count), count);

		// historical fit and the state after the span, on the target less its regression
		double[] z = new double[n];
		double[] beta = model.getPredictorCoef();
		for (int t = 0; t < n; t++) {
			z[t] = y[t];
			for (int j = 0; j < beta.length; j++) {
				z[t] -= beta[j] * xs.get(j)[t];
			}
		}
		int offset = span.Begin() + (n - wy.length);
		double[] fitted = new double[ySeries.length];
		double[] noise = new double[ySeries.length];
		Arrays.fill(fitted, Double.NaN);
		Arrays.fill(noise, Double.NaN);
		for (int i = maxAR; i < wy.length; i++) {
			int t = offset + i;
			noise[t] = residuals[i];
			fitted[t] = model.backTransform(y[t - span.Begin()] - residuals[i]);
		}
		int keep = Math.min(n, model.arPolynomial(true).length);
		int keepErrors = Math.min(residuals.length, model.maPolynomial().length);
		model.setArimaState(Arrays.copyOfRange(z, n - keep, n), Arrays.copyOfRange(residuals, residuals.length - keepErrors, residuals.length),
				span.End() - 1);
		historicalFit.add(new TSHistoricalFit(fitted, noise));
		return model;
	}

	/**
	 * @return w: the differenced target less beta times the differenced predictors
	 */
	private static double[] noise(TSFModel model, double[] wy, double[][] wx, double[] w) {
		double[] beta = model.getPredictorCoef();
		for (int t = 0; t < wy.length; t++) {
			w[t] = wy[t];
			for (int j = 0; j < beta.length; j++) {
				w[t] -= beta[j] * wx[j][t];
			}
		}
		return w;
	}

	private static double[] differenced(double[] y, int[] orders, int period) {
		double[] w = y.clone();
		for (int i = 0; i < orders[1]; i++) {
			w = UniBuilder.difference(w, 1);
		}
		for (int i = 0; i < orders[4]; i++) {
			w = UniBuilder.difference(w, period);
		}
		return w;
	}

	public List<TSHistoricalFit> getHistoricalFit() {
		return historicalFit;
	}

	/**
	 * @return the predictors of the last model built
	 */
	public List<FieldID> getPredictors() {
		return predictors;
	}

	/**
	 * @return for each predictor of the last model, where its future values come from:
	 *         {@link #FUTURE_FROM_DATA} or {@link #FUTURE_FROM_MODEL}
	 */
	public int[] getSeriesTypes() {
		return seriesTypes;
	}

	/**
	 * @return the target of the last model built
	 */
	public FieldID getTarget() {
		return target;
	}
}
