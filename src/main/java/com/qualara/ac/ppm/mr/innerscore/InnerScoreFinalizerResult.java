package com.qualara.ac.ppm.mr.innerscore;

import com.qualara.ac.ppm.mr.results.PPMFinalizerResult;

/**
 * Finalizer side of the post estimation: the fit of the model's one-step predictions over the
 * training data, R^2 = 1 - SSE / SST and the root mean squared error.
 */
public class InnerScoreFinalizerResult extends PPMFinalizerResult {

	private double n = 0;
	private double rSquare = Double.NaN;
	private double rootMeanSquaredError = Double.NaN;

	@Override
	public void finish() {
		if (sums == null || sums[3] <= 0) {
			return;
		}
		n = sums[3];
		double sst = sums[2] - sums[1] * sums[1] / n;
		rSquare = sst > 0 ? 1.0 - sums[0] / sst : Double.NaN;
		rootMeanSquaredError = Math.sqrt(sums[0] / n);
	}

	public double getNumRecords() {
		return n;
	}

	public double getRSquare() {
		return rSquare;
	}

	public double getRootMeanSquaredError() {
		return rootMeanSquaredError;
	}
}
