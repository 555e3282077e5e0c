package com.qualara.ac.tsc.model.garch;

import com.qualara.ac.acbase.collections.VADouble;
import com.qualara.ac.acbase.tuple.Tuple3;
import com.qualara.ac.acmath.optimizer.common.ConverCrit;
import com.qualara.ac.tsc.forecast.EstimationInfo;
import com.qualara.ac.tsc.forecast.TSFModel;
import com.qualara.ac.tsc.model.BFSharedConst;
import com.qualara.ac.tsc.model.CompStatus;
import com.qualara.ac.tsc.model.TSDataSeries;
import com.qualara.ac.tsc.model.TSESBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * An ARMA(P,Q)-GARCH(p,q) model: y(t) = mu + sum ar(i) (y(t-i) - mu) + sum ma(j) e(t-j) + e(t), the
 * error e(t) having the variance h(t) = omega + sum alpha(i) e(t-i)^2 + sum beta(j) h(t-j), with
 * omega > 0, alpha, beta >= 0 and sum alpha + sum beta < 1. The parameters, in this order: mu,
 * omega, alpha(1..q), beta(1..p), ar(1..P), ma(1..Q), the orders being those of the settings.
 * A parameter may be left out of the model (held at 0). The estimate maximises the Gaussian
 * likelihood, conditional on the first P points, errors and variances before the series being 0
 * and the variance of the series; the standard errors come from the inverse of the numerical
 * Hessian of the negative log-likelihood.
 */
public class GARCHModel {

	private static final int RESTARTS = 20;

	private final GARCHSettings settings;
	private double[] parms = new double[0];
	private double[] parmSE = new double[0];
	private boolean[] inModel = new boolean[0];
	private ConverCrit stopReason = ConverCrit.OBJECTIVE_FUNCTION;
	private double finalObjFunValue = Double.NaN;
	private final List<String> warnings = new ArrayList<String>();
	private final List<Tuple3<Double, double[], double[]>> iterationHist = new ArrayList<Tuple3<Double, double[], double[]>>();
	// the series and, after setGarchState, its errors and variances
	private double[] y = new double[0];
	private double[] errors = new double[0];
	private double[] variances = new double[0];

	public GARCHModel(GARCHSettings settings) {
		this.settings = settings;
	}

	/**
	 * Estimates the model, recording the iterations.
	 */
	public void Estimate(double[] ySeries, double[] initParm, boolean[] isInModel, int[] degreesOfFreedom, CompStatus status) {
		Estimate(ySeries, initParm, isInModel, degreesOfFreedom, true, status);
	}

	/**
	 * Estimates the model.
	 * @param initParm the starting values of the parameters in the model
	 * @param isInModel which of the parameters are in the model
	 * @param degreesOfFreedom gets the number of points less the parameters in the model
	 * @param recordIterations whether the objective and parameters of each restart are kept
	 * @param status gets why the estimation stopped (may be null)
	 */
	public void Estimate(double[] ySeries, double[] initParm, boolean[] isInModel, int[] degreesOfFreedom, boolean recordIterations,
			CompStatus status) {
		y = ySeries.clone();
		inModel = isInModel.clone();
		final double[] start = initParm.clone();
		final double[] scale = new double[start.length];
		for (int i = 0; i < scale.length; i++) {
			scale[i] = Math.max(Math.abs(start[i]), 0.05);
		}
		TSESBuilder.Objective objective = new TSESBuilder.Objective() {
			public double value(double[] u) {
				double[] packed = new double[u.length];
				for (int i = 0; i < u.length; i++) {
					packed[i] = start[i] + scale[i] * u[i];
				}
				return negLogLikelihood(unpack(packed));
			}
		};
		double[] u = new double[start.length];
		double value = objective.value(u);
		stopReason = ConverCrit.MAX_ITERATIONS;
		int restart = 0;
		for (; restart < RESTARTS; restart++) {
			u = TSESBuilder.minimize(objective, u, false, restart == 0 ? 0.5 : 0.1);
			double next = objective.value(u);
			if (recordIterations) {
				double[] packed = new double[u.length];
				for (int i = 0; i < u.length; i++) {
					packed[i] = start[i] + scale[i] * u[i];
				}
				iterationHist.add(new Tuple3<Double, double[], double[]>(next, unpack(packed), new double[0]));
			}
			if (Math.abs(value - next) <= 1e-9 * (1 + Math.abs(next))) {
				stopReason = ConverCrit.OBJECTIVE_FUNCTION;
				value = next;
				break;
			}
			value = next;
		}
		if (status != null) {
			status.setReason(stopReason);
			status.setIterations(Math.min(restart + 1, RESTARTS));
		}
		double[] packed = new double[u.length];
		for (int i = 0; i < u.length; i++) {
			packed[i] = start[i] + scale[i] * u[i];
		}
		parms = unpack(packed);
		finalObjFunValue = value;
		parmSE = unpack(standardErrors(packed));
		degreesOfFreedom[0] = ySeries.length - packed.length;
	}

	/**
	 * @return the standard errors of the parameters in the model, NaN when the Hessian is singular
	 */
	private double[] standardErrors(double[] packed) {
		int k = packed.length;
		RealMatrix hessian = new Array2DRowRealMatrix(k, k);
		double[] step = new double[k];
		for (int i = 0; i < k; i++) {
			step[i] = 1e-4 * Math.max(Math.abs(packed[i]), 1e-2);
		}
		for (int i = 0; i < k; i++) {
			for (int j = i; j < k; j++) {
				double v = (f(packed, i, step[i], j, step[j]) - f(packed, i, step[i], j, -step[j]) - f(packed, i, -step[i], j, step[j])
						+ f(packed, i, -step[i], j, -step[j])) / (4 * step[i] * step[j]);
				hessian.setEntry(i, j, v);
				hessian.setEntry(j, i, v);
			}
		}
		double[] se = new double[k];
		try {
			RealMatrix inverse = new LUDecomposition(hessian).getSolver().getInverse();
			for (int i = 0; i < k; i++) {
				se[i] = inverse.getEntry(i, i) > 0 ? Math.sqrt(inverse.getEntry(i, i)) : Double.NaN;
			}
		} catch (RuntimeException e) {
			Arrays.fill(se, Double.NaN);
		}
		return se;
	}

	private double f(double[] packed, int i, double di, int j, double dj) {
		double[] x = packed.clone();
		x[i] += di;
		x[j] += dj;
		return negLogLikelihood(unpack(x));
	}

	/**
	 * @return the parameters in the model set at their places, the others 0
	 */
	private double[] unpack(double[] packed) {
		double[] full = new double[inModel.length];
		for (int i = 0, k = 0; i < full.length; i++) {
			full[i] = inModel[i] ? packed[k++] : 0.0;
		}
		return full;
	}

	/**
	 * @return the negative log-likelihood of the parameters, without its constant; the largest
	 *         double outside the bounds of the parameters
	 */
	double negLogLikelihood(double[] full) {
		double[][] eh = filter(full, y);
		if (eh == null) {
			return Double.MAX_VALUE;
		}
		double sum = 0.0;
		for (int t = settings.getAr_P(); t < y.length; t++) {
			sum += 0.5 * (Math.log(eh[1][t]) + eh[0][t] * eh[0][t] / eh[1][t]);
		}
		return Double.isNaN(sum) || Double.isInfinite(sum) ? Double.MAX_VALUE : sum;
	}

	/**
	 * @return the errors (first) and variances (second) of the model over the series, null when
	 *         the parameters are outside their bounds
	 */
	private double[][] filter(double[] full, double[] series) {
		int q = settings.getGarch_q();
		int p = settings.getGarch_p();
		int P = settings.getAr_P();
		int Q = settings.getMa_Q();
		double mu = full[0];
		double omega = full[1];
		double sum = 0.0;
		for (int i = 2; i < 2 + q + p; i++) {
			if (full[i] < 0) {
				return null;
			}
			sum += full[i];
		}
		if (omega <= 0 || sum >= 1) {
			return null;
		}
		int n = series.length;
		double mean = 0.0;
		for (double v : series) {
			mean += v / n;
		}
		double start = 0.0;
		for (double v : series) {
			start += (v - mean) * (v - mean) / n;
		}
		double[] e = new double[n];
		double[] h = new double[n];
		for (int t = 0; t < n; t++) {
			double m = mu;
			for (int i = 1; i <= P && t - i >= 0; i++) {
				m += full[2 + q + p + i - 1] * (series[t - i] - mu);
			}
			for (int j = 1; j <= Q && t - j >= 0; j++) {
				m += full[2 + q + p + P + j - 1] * e[t - j];
			}
			e[t] = t < P ? 0.0 : series[t] - m;
			double v = omega;
			for (int i = 1; i <= q; i++) {
				v += full[1 + i] * (t - i >= P ? e[t - i] * e[t - i] : start);
			}
			for (int j = 1; j <= p; j++) {
				v += full[1 + q + j] * (t - j >= P ? h[t - j] : start);
			}
			h[t] = v;
		}
		return new double[][] {e, h};
	}

	/**
	 * @param parmVector gets the parameters in the model
	 * @param transformed whether they are asked on the scale of the optimisation; the model is
	 *            optimised on the scale of its parameters, so both are the same
	 */
	public void GetParmAll(VADouble parmVector, boolean transformed) {
		parmVector.assign(pack(parms));
	}

	public void GetParmSEAll(VADouble parmSEVector) {
		parmSEVector.assign(pack(parmSE));
	}

	private double[] pack(double[] full) {
		double[] packed = new double[full.length];
		int k = 0;
		for (int i = 0; i < full.length; i++) {
			if (inModel[i]) {
				packed[k++] = full[i];
			}
		}
		return Arrays.copyOf(packed, k);
	}

	/**
	 * Sets all the parameters, in the order of the orders of the settings, all in the model.
	 */
	public void SetParmAll(double[] values, boolean transformed) {
		parms = values.clone();
		inModel = new boolean[values.length];
		Arrays.fill(inModel, true);
	}

	public void SetParmSEAll(double[] values, boolean transformed) {
		parmSE = values.clone();
	}

	public ConverCrit getStopReason() {
		return stopReason;
	}

	public double getFinalObjFunValue() {
		return finalObjFunValue;
	}

	public List<String> getWarnings() {
		return warnings;
	}

	/**
	 * @return the negative log-likelihood and parameters of each restart of the estimation
	 */
	public List<Tuple3<Double, double[], double[]>> getIterationHist() {
		return iterationHist;
	}

	/**
	 * Runs the model over the series: its errors and variances, from which it forecasts.
	 */
	public void setGarchState(TSDataSeries series) {
		y = new double[series.Length()];
		for (int t = 0; t < y.length; t++) {
			y[t] = series.get(t);
		}
		double[][] eh = filter(parms, y);
		if (eh == null) {
			errors = new double[y.length];
			variances = new double[y.length];
			Arrays.fill(errors, Double.NaN);
			Arrays.fill(variances, Double.NaN);
		} else {
			errors = eh[0];
			variances = eh[1];
		}
	}

	public double[] getErrors() {
		return errors;
	}

	public double[] getVariances() {
		return variances;
	}

	/**
	 * @return the log-likelihood of the model over the series, with its constant
	 */
	public double getLogLikelihood() {
		int n = y.length - settings.getAr_P();
		return -negLogLikelihood(parms) - 0.5 * n * Math.log(2 * Math.PI);
	}

	/**
	 * @return the model as a forecasting model: the ARMA model of the mean, with the variance
	 *         parameters and the last errors and variances
	 */
	public TSFModel toTSFModel(EstimationInfo info) {
		int q = settings.getGarch_q();
		int p = settings.getGarch_p();
		int P = settings.getAr_P();
		int Q = settings.getMa_Q();
		TSFModel model = new TSFModel(new int[] {P, 0, Q, 0, 0, 0}, 1, true, BFSharedConst.TSFunctionType.kNone);
		double[] mean = new double[1 + P + Q];
		mean[0] = parms[0];
		System.arraycopy(parms, 2 + q + p, mean, 1, P + Q);
		model.SetParmAll(mean);
		int n = y.length;
		model.setArimaState(Arrays.copyOfRange(y, Math.max(0, n - P), n), Arrays.copyOfRange(errors, Math.max(0, n - Q), n), n - 1);
		double[] garch = Arrays.copyOfRange(parms, 1, 2 + q + p);
		double[] lastE2 = new double[Math.min(q, n)];
		for (int i = 0; i < lastE2.length; i++) {
			lastE2[i] = errors[n - lastE2.length + i] * errors[n - lastE2.length + i];
		}
		model.setGarch(garch, q, lastE2, Arrays.copyOfRange(variances, Math.max(0, n - p), n));
		double omega = parms[1];
		double sum = 0.0;
		for (int i = 2; i < 2 + q + p; i++) {
			sum += parms[i];
		}
		model.setErrorStats(omega / (1 - sum), info.getSpan().Length());
		model.setEstimationInfo(info);
		return model;
	}
}
