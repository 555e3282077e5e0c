package com.qualara.ac.tsc.forecast;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.tsc.model.BFSharedConst;
import com.qualara.ac.tsc.model.TSSeriesArray;
import com.qualara.ac.tsc.output.OutputStats;
import com.qualara.ac.tsc.output.TrendSeasonType;
import org.apache.commons.math3.distribution.NormalDistribution;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**
 * A fitted model of one series, exponential smoothing or ARIMA, with its final state, from which
 * it forecasts. The model works on the transformed series (none, natural log or square root) and
 * gives its forecasts back on the scale of the series.
 * <p>
 * Exponential smoothing: with level l, trend b and seasonal factors s, the forecast h steps past the last point t is
 * T(h) combined with s(t+h): T(h) is l (no trend), l + h b (additive), l + (phi + ... + phi^h) b
 * (damped) or l b^h (multiplicative); the season is added or multiplied.
 * <p>
 * ARIMA with predictors: the series less beta times the predictors follows the ARIMA model, and
 * forecasts need the predictors' future values. ARMA with GARCH errors: the variances of the
 * forecast errors follow the GARCH model.
 */
public class TSFModel implements ACSerializable {

	private String target = "";
	private boolean arima;
	// ARIMA: orders p, d, q, P, D, Q; coefficients; mean of the differenced series
	private int[] orders = new int[6];
	private double[] ar = new double[0];
	private double[] ma = new double[0];
	private double[] sar = new double[0];
	private double[] sma = new double[0];
	private boolean includeConstant;
	private double mean;
	// ARIMA state: the last points of the transformed series and the last residuals
	private double[] history = new double[0];
	private double[] lastErrors = new double[0];
	// ARIMA with predictors: the series less its regression on the predictors is the ARIMA
	// series; the coefficients of the predictors, and their values after the last point
	private String[] predictors = new String[0];
	private double[] beta = new double[0];
	private double[][] predictorFutures;
	// GARCH: omega, the weights of the q last squared errors and of the last variances, and the
	// last squared errors and variances, oldest first
	private double[] garch = new double[0];
	private int garchQ;
	private double[] lastE2 = new double[0];
	private double[] lastH = new double[0];
	// what the model was estimated on, its statistics and the warnings of its estimation
	private EstimationInfo estimationInfo;
	private OutputStats outputStats;
	private List<String> warnings;
	private TrendSeasonType trendType = TrendSeasonType.none;
	private TrendSeasonType seasonType = TrendSeasonType.none;
	private BFSharedConst.TSFunctionType transformation = BFSharedConst.TSFunctionType.kNone;
	private int period = 1;
	// smoothing weights of level, trend and season, and the damping of the trend
	private double alpha;
	private double gamma;
	private double delta;
	private double phi = 1.0;
	// state after the last point
	private double level;
	private double trend;
	private double[] seasonal = new double[0];
	private int lastIndex;
	private double sigma2;
	private int numObs;

	public TSFModel() {
	}

	public TSFModel(TrendSeasonType trendType, TrendSeasonType seasonType, int period, BFSharedConst.TSFunctionType transformation) {
		this.trendType = trendType;
		this.seasonType = seasonType;
		this.period = seasonType == TrendSeasonType.none ? 1 : period;
		this.transformation = transformation;
	}

	/**
	 * An ARIMA(p,d,q)(P,D,Q) model: (1 - ar(B))(1 - sar(B^s)) w = (1 + ma(B))(1 + sma(B^s)) e, w
	 * being the series differenced d times, and D times at lag s, less its mean.
	 * @param orders p, d, q, P, D and Q
	 */
	public TSFModel(int[] orders, int period, boolean includeConstant, BFSharedConst.TSFunctionType transformation) {
		this.arima = true;
		this.orders = orders.clone();
		this.period = period;
		this.includeConstant = includeConstant;
		this.transformation = transformation;
		ar = new double[orders[0]];
		ma = new double[orders[2]];
		sar = new double[orders[3]];
		sma = new double[orders[5]];
	}

	public boolean isArima() {
		return arima;
	}

	public int[] getOrders() {
		return orders;
	}

	public boolean isIncludeConstant() {
		return includeConstant;
	}

	public double getMean() {
		return mean;
	}

	public double[] getAR() {
		return ar;
	}

	public double[] getMA() {
		return ma;
	}

	public double[] getSAR() {
		return sar;
	}

	public double[] getSMA() {
		return sma;
	}

	/**
	 * @return the coefficients a(1..) of (1 - ar(B))(1 - sar(B^s)), with the differencing when
	 *         differenced: the polynomial is 1 - a(1) B - a(2) B^2 ...
	 */
	public double[] arPolynomial(boolean differenced) {
		double[] poly = {1.0};
		poly = multiply(poly, lagPolynomial(ar, 1, -1));
		poly = multiply(poly, lagPolynomial(sar, period, -1));
		if (differenced) {
			for (int i = 0; i < orders[1]; i++) {
				poly = multiply(poly, new double[] {1, -1});
			}
			for (int i = 0; i < orders[4]; i++) {
				double[] seasonalDiff = new double[period + 1];
				seasonalDiff[0] = 1;
				seasonalDiff[period] = -1;
				poly = multiply(poly, seasonalDiff);
			}
		}
		double[] result = new double[poly.length - 1];
		for (int i = 1; i < poly.length; i++) {
			result[i - 1] = -poly[i];
		}
		return result;
	}

	/**
	 * @return the coefficients b(1..) of (1 + ma(B))(1 + sma(B^s)) = 1 + b(1) B + b(2) B^2 ...
	 */
	public double[] maPolynomial() {
		double[] poly = multiply(lagPolynomial(ma, 1, 1), lagPolynomial(sma, period, 1));
		double[] result = new double[poly.length - 1];
		System.arraycopy(poly, 1, result, 0, result.length);
		return result;
	}

	private static double[] lagPolynomial(double[] coef, int lag, double sign) {
		double[] poly = new double[coef.length * lag + 1];
		poly[0] = 1;
		for (int i = 0; i < coef.length; i++) {
			poly[(i + 1) * lag] = sign * coef[i];
		}
		return poly;
	}

	private static double[] multiply(double[] a, double[] b) {
		double[] result = new double[a.length + b.length - 1];
		for (int i = 0; i < a.length; i++) {
			for (int j = 0; j < b.length; j++) {
				result[i + j] += a[i] * b[j];
			}
		}
		return result;
	}

	/**
	 * Sets the state of an ARIMA model after the last point.
	 * @param history the last points of the transformed series (less its regression on the predictors), oldest first
	 * @param lastErrors the last residuals, oldest first
	 */
	public void setArimaState(double[] history, double[] lastErrors, int lastIndex) {
		this.history = history.clone();
		this.lastErrors = lastErrors.clone();
		this.lastIndex = lastIndex;
	}

	/**
	 * @return the last residuals of an ARIMA model, oldest first
	 */
	public double[] getLastErrors() {
		return lastErrors;
	}

	/**
	 * Gives the model predictors: the series that it models is then y - beta x, for predictor
	 * values x at the same point.
	 */
	public void setPredictors(String[] names) {
		predictors = names.clone();
		beta = new double[names.length];
	}

	public String[] getPredictors() {
		return predictors;
	}

	public double[] getPredictorCoef() {
		return beta;
	}

	/**
	 * Sets the values of the predictors after the last point, futures[j][i] being predictor j at
	 * i+1 points after it; a forecast without them is missing.
	 */
	public void setPredictorFutures(double[][] futures) {
		predictorFutures = futures;
	}

	public double[][] getPredictorFutures() {
		return predictorFutures;
	}

	/**
	 * @return the regression part beta x of the point i+1 points after the last
	 */
	private double regression(int i) {
		double sum = 0.0;
		for (int j = 0; j < beta.length; j++) {
			double x = predictorFutures == null || predictorFutures[j].length <= i ? Double.NaN : predictorFutures[j][i];
			sum += beta[j] * x;
		}
		return sum;
	}

	/**
	 * Forecasts the h points after the last.
	 * @param futures the values of the predictors after the last point, one series a predictor
	 * @param band gets the forecasts and the variances of their errors
	 */
	public void GetForecastBand(int h, TSSeriesArray futures, TSForecastBand band) {
		if (futures != null && futures.size() > 0) {
			double[][] x = new double[futures.size()][];
			for (int j = 0; j < x.length; j++) {
				x[j] = futures.get(j);
			}
			setPredictorFutures(x);
		}
		band.set(forecast(h), forecastVariance(h));
	}

	/**
	 * Gives an ARMA model GARCH errors: the variance of the error at t is omega + sum alpha(i)
	 * e(t-i)^2 + sum beta(j) h(t-j).
	 * @param parms omega, alpha(1..q), beta(1..p)
	 * @param lastE2 the last squared errors, oldest first
	 * @param lastH the last variances, oldest first
	 */
	public void setGarch(double[] parms, int q, double[] lastE2, double[] lastH) {
		this.garch = parms.clone();
		this.garchQ = q;
		this.lastE2 = lastE2.clone();
		this.lastH = lastH.clone();
	}

	/**
	 * @return the variances of the errors of the h points after the last, by the GARCH model
	 */
	private double[] garchVariances(int h) {
		int q = garchQ;
		int p = garch.length - 1 - q;
		double[] result = new double[h];
		for (int k = 1; k <= h; k++) {
			double v = garch[0];
			for (int i = 1; i <= q; i++) {
				int back = lastE2.length - 1 + k - i;
				v += garch[i] * (k - i >= 1 ? result[k - i - 1] : back >= 0 ? lastE2[back] : 0.0);
			}
			for (int j = 1; j <= p; j++) {
				int back = lastH.length - 1 + k - j;
				v += garch[q + j] * (k - j >= 1 ? result[k - j - 1] : back >= 0 ? lastH[back] : 0.0);
			}
			result[k - 1] = v;
		}
		return result;
	}

	public void setEstimationInfo(EstimationInfo estimationInfo) {
		this.estimationInfo = estimationInfo;
	}

	public EstimationInfo GetEstimationInfo() {
		return estimationInfo;
	}

	/**
	 * @return the state the model forecasts from: the model itself, with its coefficients and its
	 *         state after the last point
	 */
	public TSFModel GetForecastState() {
		return this;
	}

	/**
	 * @return whether the estimation failed: a parameter or the error variance is not a number
	 */
	public boolean isError() {
		for (double v : GetParmAll()) {
			if (Double.isNaN(v) || Double.isInfinite(v)) {
				return true;
			}
		}
		return Double.isNaN(sigma2);
	}

	/**
	 * Sets the last points of the series that an ARMA model forecasts from.
	 */
	public void SetHistoryData(double[] ySeries) {
		int keep = Math.min(ySeries.length, arPolynomial(true).length);
		history = new double[keep];
		for (int i = 0; i < keep; i++) {
			history[i] = transform(ySeries[ySeries.length - keep + i]);
		}
	}

	public OutputStats getOutputStats() {
		return outputStats;
	}

	public void setOutputStats(OutputStats outputStats) {
		this.outputStats = outputStats;
	}

	public List<String> getWarnings() {
		return warnings;
	}

	public void setWarnings(List<String> warnings) {
		this.warnings = warnings;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public TrendSeasonType getTrendType() {
		return trendType;
	}

	public TrendSeasonType getSeasonType() {
		return seasonType;
	}

	public BFSharedConst.TSFunctionType getTransformation() {
		return transformation;
	}

	public int getPeriod() {
		return period;
	}

	/**
	 * @return the name of the model: Simple, Holt, Damped, Brown-type multiplicative trend, or
	 *         Winters with its season
	 */
	public String getModelName() {
		if (arima) {
			return "ARIMA(" + orders[0] + "," + orders[1] + "," + orders[2] + ")(" + orders[3] + "," + orders[4] + "," + orders[5] + ")";
		}
		String name;
		switch (trendType) {
		case additive:
			name = "Holt";
			break;
		case damped:
			name = "DampedTrend";
			break;
		case multiplicative:
			name = "MultiplicativeTrend";
			break;
		default:
			name = "Simple";
		}
		if (seasonType == TrendSeasonType.additive) {
			name = trendType == TrendSeasonType.none ? "SimpleSeasonal" : "WintersAdditive";
		} else if (seasonType == TrendSeasonType.multiplicative) {
			name = trendType == TrendSeasonType.none ? "SimpleSeasonalMultiplicative" : "WintersMultiplicative";
		}
		return name;
	}

	/**
	 * @return alpha, gamma (trend), phi (damping) and delta (season), as far as the model has them
	 */
	public double[] GetParmAll() {
		if (arima) {
			double[] result = new double[getNumParams()];
			int k = 0;
			if (includeConstant) {
				result[k++] = mean;
			}
			for (double[] part : new double[][] {ar, ma, sar, sma, beta}) {
				System.arraycopy(part, 0, result, k, part.length);
				k += part.length;
			}
			return result;
		}
		double[] result = new double[getNumParams()];
		int k = 0;
		result[k++] = alpha;
		if (trendType != TrendSeasonType.none) {
			result[k++] = gamma;
		}
		if (trendType == TrendSeasonType.damped) {
			result[k++] = phi;
		}
		if (seasonType != TrendSeasonType.none) {
			result[k++] = delta;
		}
		return result;
	}

	/**
	 * Sets the parameters in the order of {@link #GetParmAll()}.
	 */
	public void SetParmAll(double[] parms) {
		int k = 0;
		if (arima) {
			mean = includeConstant ? parms[k++] : 0.0;
			for (double[] part : new double[][] {ar, ma, sar, sma, beta}) {
				System.arraycopy(parms, k, part, 0, part.length);
				k += part.length;
			}
			return;
		}
		alpha = parms[k++];
		gamma = trendType != TrendSeasonType.none ? parms[k++] : 0.0;
		phi = trendType == TrendSeasonType.damped ? parms[k++] : 1.0;
		delta = seasonType != TrendSeasonType.none ? parms[k++] : 0.0;
	}

	public int getNumParams() {
		if (arima) {
			return (includeConstant ? 1 : 0) + ar.length + ma.length + sar.length + sma.length + beta.length;
		}
		int k = 1;
		if (trendType != TrendSeasonType.none) {
			k++;
		}
		if (trendType == TrendSeasonType.damped) {
			k++;
		}
		if (seasonType != TrendSeasonType.none) {
			k++;
		}
		return k;
	}

	public double getAlpha() {
		return alpha;
	}

	public double getGamma() {
		return gamma;
	}

	public double getPhi() {
		return phi;
	}

	public double getDelta() {
		return delta;
	}

	/**
	 * Sets the state after the last point.
	 * @param seasonal the factors by time point modulo the period
	 * @param lastIndex the index of the last point of the series
	 */
	public void setState(double level, double trend, double[] seasonal, int lastIndex) {
		this.level = level;
		this.trend = trend;
		this.seasonal = seasonal.clone();
		this.lastIndex = lastIndex;
	}

	public double getLevel() {
		return level;
	}

	public double getTrend() {
		return trend;
	}

	public double[] getSeasonal() {
		return seasonal;
	}

	public int getLastIndex() {
		return lastIndex;
	}

	public double getSigma2() {
		return sigma2;
	}

	public int getNumObs() {
		return numObs;
	}

	public void setErrorStats(double sigma2, int numObs) {
		this.sigma2 = sigma2;
		this.numObs = numObs;
	}

	/**
	 * @return the trend part h steps on from level l and trend b
	 */
	public double trendPart(double l, double b, int h) {
		switch (trendType) {
		case additive:
			return l + h * b;
		case damped:
			double sum = 0.0;
			double p = 1.0;
			for (int i = 1; i <= h; i++) {
				p *= phi;
				sum += p;
			}
			return l + sum * b;
		case multiplicative:
			return l * Math.pow(b, h);
		default:
			return l;
		}
	}

	/**
	 * @return value with the seasonal factor s put in
	 */
	public double withSeason(double value, double s) {
		switch (seasonType) {
		case additive:
			return value + s;
		case multiplicative:
			return value * s;
		default:
			return value;
		}
	}

	/**
	 * @return the forecasts of the h points after the last, on the transformed scale
	 */
	private double[] transformedForecast(int h) {
		if (arima) {
			double[] a = arPolynomial(true);
			double[] b = maPolynomial();
			double c = mean;
			for (double coef : arPolynomial(false)) {
				c -= coef * mean;
			}
			int n = history.length;
			double[] y = new double[n + h];
			System.arraycopy(history, 0, y, 0, n);
			int ne = lastErrors.length;
			double[] result = new double[h];
			for (int i = 0; i < h; i++) {
				int t = n + i;
				double v = c;
				for (int k = 1; k <= a.length; k++) {
					v += a[k - 1] * (t - k >= 0 ? y[t - k] : 0.0);
				}
				for (int k = 1; k <= b.length; k++) {
					int e = ne + i - k;
					v += e >= 0 && e < ne ? b[k - 1] * lastErrors[e] : 0.0;
				}
				y[t] = v;
				result[i] = beta.length == 0 ? v : v + regression(i);
			}
			return result;
		}
		double[] result = new double[h];
		for (int i = 1; i <= h; i++) {
			double s = seasonal.length == 0 ? 0.0 : seasonal[(lastIndex + i) % period];
			result[i - 1] = withSeason(trendPart(level, trend, i), s);
		}
		return result;
	}

	/**
	 * @return the forecasts of the h points after the last
	 */
	public double[] forecast(int h) {
		double[] result = transformedForecast(h);
		for (int i = 0; i < h; i++) {
			result[i] = backTransform(result[i]);
		}
		return result;
	}

	/**
	 * @return the variances of the forecast errors h steps ahead, 1..h, on the transformed scale:
	 *         sigma2 (1 + c(1)^2 + ... + c(h-1)^2), c(j) being the effect of an error on the
	 *         forecast j steps on
	 */
	public double[] forecastVariance(int h) {
		if (arima) {
			double[] a = arPolynomial(true);
			double[] b = maPolynomial();
			double[] psi = new double[h];
			double[] result = new double[h];
			double[] hf = garch.length > 0 ? garchVariances(h) : null;
			double sum = 0.0;
			for (int j = 0; j < h; j++) {
				psi[j] = j == 0 ? 1.0 : (j <= b.length ? b[j - 1] : 0.0);
				for (int k = 1; k <= j && k <= a.length; k++) {
					psi[j] += a[k - 1] * psi[j - k];
				}
				sum += psi[j] * psi[j];
				result[j] = sigma2 * sum;
			}
			if (hf != null) {
				for (int k = 0; k < h; k++) {
					result[k] = 0.0;
					for (int j = 0; j <= k; j++) {
						result[k] += psi[j] * psi[j] * hf[k - j];
					}
				}
			}
			return result;
		}
		double[] result = new double[h];
		double sum = 1.0;
		double dampSum = 0.0;
		double p = 1.0;
		for (int i = 1; i <= h; i++) {
			result[i - 1] = sigma2 * sum;
			p *= phi;
			dampSum += p;
			double c = alpha;
			if (trendType == TrendSeasonType.damped) {
				c += alpha * gamma * dampSum;
			} else if (trendType != TrendSeasonType.none) {
				c += alpha * gamma * i;
			}
			if (seasonType != TrendSeasonType.none && i % period == 0) {
				c += delta * (1 - alpha);
			}
			sum += c * c;
		}
		return result;
	}

	/**
	 * @return the lower (first) and upper (second) bounds of the forecasts at the confidence level
	 */
	public double[][] forecastInterval(int h, double confidenceLevel) {
		double[] point = transformedForecast(h);
		double[] var = forecastVariance(h);
		double z = new NormalDistribution().inverseCumulativeProbability(0.5 + confidenceLevel / 2);
		double[][] result = new double[2][h];
		for (int i = 0; i < h; i++) {
			double half = z * Math.sqrt(var[i]);
			result[0][i] = backTransformLower(point[i] - half);
			result[1][i] = backTransform(point[i] + half);
		}
		return result;
	}

	public double transform(double value) {
		switch (transformation) {
		case kLog:
			return Math.log(value);
		case kSqrt:
			return Math.sqrt(value);
		default:
			return value;
		}
	}

	public double backTransform(double value) {
		switch (transformation) {
		case kLog:
			return Math.exp(value);
		case kSqrt:
			return value * value;
		default:
			return value;
		}
	}

	/**
	 * @return the lower bound of an interval back in the series' scale; a square-root bound below 0
	 *         gives 0, as a squared negative bound would lie above the forecast
	 */
	public double backTransformLower(double value) {
		return backTransform(transformation == BFSharedConst.TSFunctionType.kSqrt ? Math.max(0.0, value) : value);
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		ACSerializationUtils.writeString(target, out);
		out.writeBoolean(arima);
		for (int order : orders) {
			out.writeInt(order);
		}
		for (double[] part : new double[][] {ar, ma, sar, sma, history, lastErrors, beta}) {
			ACSerializationUtils.writeDoubleArray(part, out);
		}
		for (String name : predictors) {
			ACSerializationUtils.writeString(name, out);
		}
		for (double[] part : new double[][] {garch, lastE2, lastH}) {
			ACSerializationUtils.writeDoubleArray(part, out);
		}
		out.writeInt(garchQ);
		out.writeBoolean(includeConstant);
		out.writeDouble(mean);
		out.writeUTF(trendType.name());
		out.writeUTF(seasonType.name());
		out.writeUTF(transformation.name());
		out.writeInt(period);
		out.writeDouble(alpha);
		out.writeDouble(gamma);
		out.writeDouble(delta);
		out.writeDouble(phi);
		out.writeDouble(level);
		out.writeDouble(trend);
		ACSerializationUtils.writeDoubleArray(seasonal, out);
		out.writeInt(lastIndex);
		out.writeDouble(sigma2);
		out.writeInt(numObs);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		target = ACSerializationUtils.readString(in);
		arima = in.readBoolean();
		for (int i = 0; i < orders.length; i++) {
			orders[i] = in.readInt();
		}
		ar = ACSerializationUtils.readDoubleArray(in);
		ma = ACSerializationUtils.readDoubleArray(in);
		sar = ACSerializationUtils.readDoubleArray(in);
		sma = ACSerializationUtils.readDoubleArray(in);
		history = ACSerializationUtils.readDoubleArray(in);
		lastErrors = ACSerializationUtils.readDoubleArray(in);
		beta = ACSerializationUtils.readDoubleArray(in);
		predictors = new String[beta.length];
		for (int j = 0; j < predictors.length; j++) {
			predictors[j] = ACSerializationUtils.readString(in);
		}
		garch = ACSerializationUtils.readDoubleArray(in);
		lastE2 = ACSerializationUtils.readDoubleArray(in);
		lastH = ACSerializationUtils.readDoubleArray(in);
		garchQ = in.readInt();
		includeConstant = in.readBoolean();
		mean = in.readDouble();
		trendType = TrendSeasonType.valueOf(in.readUTF());
		seasonType = TrendSeasonType.valueOf(in.readUTF());
		transformation = BFSharedConst.TSFunctionType.valueOf(in.readUTF());
		period = in.readInt();
		alpha = in.readDouble();
		gamma = in.readDouble();
		delta = in.readDouble();
		phi = in.readDouble();
		level = in.readDouble();
		trend = in.readDouble();
		seasonal = ACSerializationUtils.readDoubleArray(in);
		lastIndex = in.readInt();
		sigma2 = in.readDouble();
		numObs = in.readInt();
		return this;
	}
}
