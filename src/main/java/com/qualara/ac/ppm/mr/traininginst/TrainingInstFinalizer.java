package com.qualara.ac.ppm.mr.traininginst;

import com.qualara.ac.ppm.mr.results.PPMFinalizerResult;

/**
 * Finalizer side of the training job: the number of training points and the mean squared
 * innovation of the final model over them.
 */
public class TrainingInstFinalizer extends PPMFinalizerResult {

	private double n = 0;
	private double meanSquaredError = Double.NaN;

	@Override
	public void finish() {
		if (sums != null) {
			n = sums[1];
			meanSquaredError = n > 0 ? sums[0] / n : Double.NaN;
		}
	}

	public double getNumPoints() {
		return n;
	}

	public double getMeanSquaredError() {
		return meanSquaredError;
	}
}
