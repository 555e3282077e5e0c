package com.qualara.ac.ppm.mr.refitregression;

import com.qualara.ac.ppm.base.PPMUtils;
import com.qualara.ac.ppm.mr.results.PPMFinalizerResult;

/**
 * Finalizer side of the regression refit: the least squares coefficients beta = A^-1 b (intercept
 * first), the error variance s^2 = (y*'y* - beta'b) / (n - m) and the covariance s^2 A^-1 of the
 * coefficients, row by row.
 */
public class RefitRegressionModelFinalizer extends PPMFinalizerResult {

	private double[] beta = null;
	private double[] covariance = null;
	private double n = 0;

	@Override
	public void finish() {
		if (sums == null) {
			return;
		}
		int m = (int) Math.round((Math.sqrt(4.0 * sums.length - 7) - 1) / 2);
		double[] a = new double[m * m];
		double[] b = new double[m];
		System.arraycopy(sums, 0, a, 0, m * m);
		System.arraycopy(sums, m * m, b, 0, m);
		n = sums[m * m + m + 1];
		if (n <= 0) {
			return;
		}
		beta = PPMUtils.solve(a, b, m);
		double sse = sums[m * m + m];
		for (int i = 0; i < m; i++) {
			sse -= beta[i] * b[i];
		}
		double s2 = n > m ? Math.max(sse, 0.0) / (n - m) : 0.0;
		covariance = PPMUtils.inverse(a, m, s2);
	}

	/** @return the coefficients, intercept first, or null when no point had all its lags */
	public double[] getBeta() {
		return beta;
	}

	/** @return the covariance of the coefficients, row by row */
	public double[] getCovariance() {
		return covariance;
	}

	public double getNumPoints() {
		return n;
	}
}
