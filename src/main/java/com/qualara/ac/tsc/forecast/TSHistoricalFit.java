package com.qualara.ac.tsc.forecast;

/**
 * The historical fit of a model over its series: the one step ahead predictions, on the scale of
 * the series, and the noise residuals, on the scale the model works on (after its
 * transformation). Points without a prediction are NaN.
 */
public class TSHistoricalFit {

	private final double[] fitted;
	private final double[] noiseResiduals;

	public TSHistoricalFit(double[] fitted, double[] noiseResiduals) {
		this.fitted = fitted;
		this.noiseResiduals = noiseResiduals;
	}

	public double[] GetFittedValues() {
		return fitted;
	}

	public double[] GetNoiseResiduals() {
		return noiseResiduals;
	}
}
