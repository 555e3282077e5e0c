package com.qualara.ac.tsc.score.settings;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * The parameters of time series scoring: forecasts, historical fits and what else is output. The
 * model building components take the same parameters to score while they build.
 */
public class TSScoreSupportedParameters {

	private static final ExpectParamGenerator scoreSupportedParams = new ExpectParamGenerator();

	static {
		addForecastParms(scoreSupportedParams, true, true);
		addFitParms(scoreSupportedParams);
		addCommonParms(scoreSupportedParams, true);
	}

	public static Parameters getSupportedParameters() {
		return scoreSupportedParams.getParameters();
	}

	/**
	 * Forecasting past the end of the series.
	 * @param forecastDefault whether forecasts are made when the parameter is not given
	 * @param withInterval whether forecast intervals may be asked for
	 */
	public static void addForecastParms(ExpectParamGenerator supportedParams, boolean forecastDefault, boolean withInterval) {
		supportedParams.addBoolParam("isForecast", forecastDefault);
		supportedParams.addIntParam("forecastSpan", 1, 1, Integer.MAX_VALUE);
		if (withInterval) {
			supportedParams.addBoolParam("isForecastInterval", false);
			supportedParams.addRealParam("confidenceLevel", 0.95, 0.0, 1.0, false, false);
		}
	}

	/**
	 * Historical fits over the series, their intervals and residuals.
	 */
	public static void addFitParms(ExpectParamGenerator supportedParams) {
		supportedParams.addBoolParam("isFit", false);
		supportedParams.addBoolParam("isFitInterval", false);
		supportedParams.addBoolParam("isFitResidual", false);
	}

	/**
	 * Output of the input data and further statistics.
	 * @param withIntervalType whether the kind of interval ("ORIGINAL", "ACCURATE" or "BOTH") may be chosen
	 */
	public static void addCommonParms(ExpectParamGenerator supportedParams, boolean withIntervalType) {
		supportedParams.addBoolParam("isOutputInputData", false);
		supportedParams.addBoolParam("isOutUsedData", false);
		supportedParams.addBoolParam("isOutputOthers", false);
		supportedParams.addBoolParam("isOutputVolatility", false);
		if (withIntervalType) {
			supportedParams.addStringParam("intervalType", "ORIGINAL", "ORIGINAL", "ACCURATE", "BOTH");
		}
	}
}
