package com.qualara.ac.ppm.mr.fitarmodel;

import com.qualara.ac.ppm.base.PPMUtils;
import com.qualara.ac.ppm.mr.results.PPMFinalizerResult;

/**
 * Finalizer side of the autoregressive fit: the least squares coefficients phi = A^-1 b of the
 * residual on its p lags, from the sums [A, b, n] of the reducers.
 */
public class AutoRegresiveFinalizerResult extends PPMFinalizerResult {

	private double[] phi = null;
	private double n = 0;

	@Override
	public void finish() {
		if (sums == null) {
			return;
		}
		int p = (int) Math.round((Math.sqrt(4.0 * sums.length - 3) - 1) / 2);
		double[] a = new double[p * p];
		double[] b = new double[p];
		System.arraycopy(sums, 0, a, 0, p * p);
		System.arraycopy(sums, p * p, b, 0, p);
		n = sums[p * p + p];
		phi = n > 0 ? PPMUtils.solve(a, b, p) : null;
	}

	/** @return the coefficients of lags 1..p, or null when no time point had all its lags */
	public double[] getPhi() {
		return phi;
	}

	/** @return the number of location and time points fitted */
	public double getNumPoints() {
		return n;
	}
}
