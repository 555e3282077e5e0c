package com.qualara.ac.tsc.forecast;

import com.qualara.ac.tsc.model.TSSpan;

/**
 * What the estimation of a model was done on: the span of the series, the degrees of freedom of
 * the residuals, and the log-likelihood reached (NaN when the model was not fitted by maximum
 * likelihood).
 */
public class EstimationInfo {

	private final TSSpan span;
	private final int degreesOfFreedom;
	private double logLikelihood = Double.NaN;

	public EstimationInfo(TSSpan span, int degreesOfFreedom) {
		this.span = span;
		this.degreesOfFreedom = degreesOfFreedom;
	}

	public TSSpan getSpan() {
		return span;
	}

	public int getDegreesOfFreedom() {
		return degreesOfFreedom;
	}

	public double getLogLikelihood() {
		return logLikelihood;
	}

	public void setLogLikelihood(double logLikelihood) {
		this.logLikelihood = logLikelihood;
	}
}
