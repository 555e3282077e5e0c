package com.qualara.ac.ppm.mr.refitregression;

import com.qualara.ac.ppm.mr.estimatecovariance.EstimateCovMapShareData;

import java.util.List;

/**
 * The model shared with the steps of the regression refit and the training job: the same as that
 * of the covariance estimation, with the refitted autoregressive coefficients.
 */
public class RefitRegressionMapShareData extends EstimateCovMapShareData {

	public RefitRegressionMapShareData() {
	}

	public RefitRegressionMapShareData(int arLag, double[] beta, double[] phi, List<double[]> locations,
			double[] covInverse) {
		super(arLag, beta, phi, locations, covInverse);
	}
}
