package com.qualara.ac.tsc.model.garch;

import com.qualara.ac.tsc.forecast.EstimationInfo;
import com.qualara.ac.tsc.forecast.TSForecastBand;
import com.qualara.ac.tsc.forecast.TSHistoricalFit;
import com.qualara.ac.tsc.model.TSDataSeries;
import com.qualara.ac.tsc.model.TSSpan;

import java.util.Arrays;

/**
 * After a GARCH model is estimated: its state over the series, its historical fit (the one step
 * ahead predictions of the mean, the errors, and the variances of the errors as the fitted band)
 * and its log-likelihood.
 */
public class GARCHPostEstimate {

	public static void postEstimation(GARCHModel model, TSDataSeries series, TSSpan span, int degreesOfFreedom, EstimationInfo info,
			TSHistoricalFit historicalFit, GARCHSettings settings) {
		model.setGarchState(series);
		double[] errors = model.getErrors().clone();
		double[] variances = model.getVariances().clone();
		double[] fitted = new double[errors.length];
		for (int t = 0; t < errors.length; t++) {
			if (t < settings.getAr_P()) {
				errors[t] = Double.NaN;
				variances[t] = Double.NaN;
			}
			fitted[t] = series.get(t) - errors[t];
		}
		TSForecastBand band = new TSForecastBand();
		double[] none = new double[fitted.length];
		Arrays.fill(none, Double.NaN);
		band.set(none, variances);
		historicalFit.set(fitted, errors, band);
		info.setLogLikelihood(model.getLogLikelihood());
	}
}
