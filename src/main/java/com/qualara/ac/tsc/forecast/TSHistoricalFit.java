package com.qualara.ac.tsc.forecast;

/**
 * The historical fit of a model over its series: the one step ahead predictions, on the scale of
 * the series, and the noise residuals, on the scale the model works on (after its
 * transformation). Points without a prediction are NaN.
 */
public class TSHistoricalFit {

	private double[] fitted;
	private double[] noiseResiduals;
	private TSForecastBand fittedBand = new TSForecastBand();

	public TSHistoricalFit() {
		this(new double[0], new double[0]);
	}

	public TSHistoricalFit(double[] fitted, double[] noiseResiduals) {
		this.fitted = fitted;
		this.noiseResiduals = noiseResiduals;
	}

	/**
	 * Sets the fit, with the variances of its errors by point (the fitted band).
	 */
	public void set(double[] fitted, double[] noiseResiduals, TSForecastBand fittedBand) {
		this.fitted = fitted;
		this.noiseResiduals = noiseResiduals;
		this.fittedBand = fittedBand;
	}

	public TSForecastBand GetFittedBand() {
		return fittedBand;
	}

	public double[] GetFittedValues() {
		return fitted;
	}

	public double[] GetNoiseResiduals() {
		return noiseResiduals;
	}
}
