package com.qualara.ac.ppm.mr.estimatecovariance;

import com.qualara.ac.ppm.base.PPMUtils;
import com.qualara.ac.ppm.mr.results.PPMFinalizerResult;

/**
 * Finalizer side of the covariance estimation: the spatial covariance of the innovations, each
 * cell the mean of the products of the pair over the times both have one (0 when none), and its
 * inverse.
 */
public class EstimateCovFinalizerResult extends PPMFinalizerResult {

	private int nLocations = 0;
	private double[] covariance = new double[0];
	private double[] inverse = new double[0];

	@Override
	public void finish() {
		if (sums == null) {
			return;
		}
		nLocations = (int) Math.round(Math.sqrt(sums.length / 2));
		int n2 = nLocations * nLocations;
		covariance = new double[n2];
		for (int i = 0; i < n2; i++) {
			covariance[i] = sums[n2 + i] > 0 ? sums[i] / sums[n2 + i] : 0.0;
		}
		inverse = PPMUtils.inverse(covariance, nLocations, 1.0);
	}

	public int getNumLocations() {
		return nLocations;
	}

	/** @return the covariance of the locations' innovations, row by row */
	public double[] getCovariance() {
		return covariance;
	}

	/** @return the inverse of the covariance, row by row; a redundant location's row and column are 0 */
	public double[] getInverse() {
		return inverse;
	}
}
