package com.qualara.ac.stp.mr.fitregression2;

/**
 * The sums of the regression fit of one map task, merged over the tasks and solved for the
 * coefficients, as the PPM engine's fit computes them.
 */
public class FitRegressionResult extends com.qualara.ac.ppm.mr.fitregression.FitRegressionResult {

	public FitRegressionResult() {
	}
}
