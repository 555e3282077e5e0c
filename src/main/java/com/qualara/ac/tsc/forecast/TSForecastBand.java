package com.qualara.ac.tsc.forecast;

/**
 * The forecasts of a model over the points after its last, with the variances of their errors
 * (on the scale the model works on).
 */
public class TSForecastBand {

	private double[] forecasts = new double[0];
	private double[] variances = new double[0];

	public void set(double[] forecasts, double[] variances) {
		this.forecasts = forecasts;
		this.variances = variances;
	}

	public double[] GetForecasts() {
		return forecasts;
	}

	public double[] getVariance() {
		return variances;
	}
}
