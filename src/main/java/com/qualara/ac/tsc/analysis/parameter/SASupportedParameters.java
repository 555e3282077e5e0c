package com.qualara.ac.tsc.analysis.parameter;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectBoolParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectIntParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectRealParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;

/**
 * Declares the parameter set shared by the SA components; both components shown here return it
 * from getDescriptor, so a name, default or range changed here changes what either accepts.
 */
public class SASupportedParameters {

	/**
	 * Built once in the static initializer and shared across all callers, so nothing outside this
	 * class adds to it.
	 */
	private static final ExpectParamGenerator supportedParams = new ExpectParamGenerator();

	static {
		// target time series id
		ExpectParam targetList = newSeriesIDListParameter("targetTimeSeries", false);
		// The target list is registered with isOp false, so it is a required parameter; every
		// other registration here passes true except the substituted values.
		supportedParams.addExpectParam(targetList);

		// predictor time series id
		ExpectParam predictorParam = new ExpectParam("predictor",
				new ExpectListParam(new ParamValue[] { new ExpectStringParam() }), false);

		// specified substituted predictors value
		ExpectParam specSubValueParam = new ExpectParam("specifiedSubstitutedValues",
				new ExpectListParam(new ParamValue[] { new ExpectRealParam() }), false);

		// source Time Series SubstitutedValues predictor.
		ExpectParam srcSubValueParam = new ExpectParam("sourceTimeSeriesSubstitutedValues",
				new ExpectListParam(new ParamValue[] { new ExpectStringParam() }), false);

		// substituted values
		ExpectParam subValueParam = new ExpectParam("substitutedValues", new ExpectListParam(
				new ParamValue[] { new ExpectStructParam(predictorParam, specSubValueParam, srcSubValueParam) }),
				false);
		// Only the outer struct list is registered; predictor, specifiedSubstitutedValues and
		// sourceTimeSeriesSubstitutedValues exist solely as struct fields, not as top-level
		// parameters.
		supportedParams.addExpectParam(subValueParam);

		// confidence level control param
		ExpectParam confidenLevel = newRealParameter("confidenceLevel", 0.95, 0, 1, true);
		// The bounds are exclusive on both ends, so 0 and 1 are rejected and the default 0.95 lies
		// strictly inside.
		supportedParams.addExpectParam(confidenLevel);

		// Is testing
		ExpectParam isTestingParam = new ExpectParam("isTesting", new ExpectBoolParam(false), true);
		// Unlike the flags that follow, isTesting carries an explicit default of false.
		supportedParams.addExpectParam(isTestingParam);

		// Is calculating Confidence Intervals
		ExpectParam isCLOutParam = new ExpectParam("isConfidenceIntervals", new ExpectBoolParam(), true);
		supportedParams.addExpectParam(isCLOutParam);

		// Has predictors future values
		ExpectParam hasPredictorsFutureValuesParam = new ExpectParam("hasPredictorsFutureValues", new ExpectBoolParam(),
				true);
		supportedParams.addExpectParam(hasPredictorsFutureValuesParam);

		// Is output raw score value
		ExpectParam isOutputRawScoreValueParam = new ExpectParam("isOutputRawScoreValue", new ExpectBoolParam(), true);
		supportedParams.addExpectParam(isOutputRawScoreValueParam);

		// startTimePointIndex
		ExpectParam startTimePointIndexParam = newIntParameter("startTimePointIndex", 0, 0, Integer.MAX_VALUE, true);
		// endTimePointIndex
		ExpectParam endTimePointIndexParam = newIntParameter("endTimePointIndex", 0, 0, Integer.MAX_VALUE, true);
		// furthest time index
		ExpectParam furthestTimePointIndexParam = newIntParameter("furthestTimePointIndex", 0, 0, Integer.MAX_VALUE,
				true);
		// The three indices share the range 0 to Integer.MAX_VALUE with default 0; nothing here
		// checks that start is at most end or furthest.
		supportedParams.addExpectParam(startTimePointIndexParam);
		supportedParams.addExpectParam(endTimePointIndexParam);
		supportedParams.addExpectParam(furthestTimePointIndexParam);

		// stdStartTime
		ExpectParam stdStartTimeParam = newIntParameter("stdStartTime", 0, 0, Integer.MAX_VALUE, true);
		// stdEndTime
		ExpectParam stdEndTimeParam = newIntParameter("stdEndTime", 0, 0, Integer.MAX_VALUE, true);
		// stdFurthestTime
		ExpectParam stdFurthestTimeParam = newIntParameter("stdFurthestTime", 0, 0, Integer.MAX_VALUE, true);
		supportedParams.addExpectParam(stdStartTimeParam);
		supportedParams.addExpectParam(stdEndTimeParam);
		supportedParams.addExpectParam(stdFurthestTimeParam);

		// nonStdStartTime
		ExpectParam nonStdStartTimeParam = new ExpectParam("nonStdStartTime", new ExpectListParam(
				new ParamValue[] { new ExpectIntParam() }), true);
		// nonStdEndTime
		ExpectParam nonStdEndTimeParam = new ExpectParam("nonStdEndTime",
				new ExpectListParam(new ParamValue[] { new ExpectIntParam() }), true);
		// nonStdFurthestTime
		ExpectParam nonStdFurthestTimeParam = new ExpectParam("nonStdFurthestTime", new ExpectListParam(
				new ParamValue[] { new ExpectIntParam() }), true);
		// These are lists of integers with no bounds, unlike their single-valued std counterparts
		// above.
		supportedParams.addExpectParam(nonStdStartTimeParam);
		supportedParams.addExpectParam(nonStdEndTimeParam);
		supportedParams.addExpectParam(nonStdFurthestTimeParam);

		// ScenarioID
		ExpectParam scenarioIDParam = new ExpectParam("scenarioID", new ExpectStringParam(""), true);
		// Defaults to the empty string when not supplied.
		supportedParams.addExpectParam(scenarioIDParam);

		// ParallelMode
		ExpectParam parallelModeParam = new ExpectParam("parallelMode", new ExpectStringParam("AUTO_SELECT"), true);
		supportedParams.addExpectParam(parallelModeParam);
	}

	/**
	 * Gets the supported {@link Parameters} for the SA components.
	 * 
	 * @return the supported parameters.
	 */
	public static Parameters getSupportedParameters() {
		return supportedParams.getParameters();
	}

	/**
	 * Utility method to create a new Expect param for integer.
	 * 
	 * @param name             the param name.
	 * @param defaultValue     the default value.
	 * @param min              the min value.
	 * @param max              the max value.
	 * @param isOp           is this parameter optional.
	 * @return the created param.
	 */
	private static ExpectParam newIntParameter(String name, final int defaultValue, final int min, final int max,
			boolean isOp) {
		// The anonymous subclass's instance initializer runs after the ExpectIntParam constructor,
		// so min and max overwrite whatever that constructor set.
		return new ExpectParam(name, new ExpectIntParam(defaultValue) {
			{
				minValue = (long) min;
				maxValue = (long) max;
			}
		}, isOp);
	}

	/**
	 * Utility method to create a new Expect param for double.
	 * 
	 * @param name             the param name.
	 * @param defaultValue     the default value.
	 * @param min              the min value.
	 * @param max              the max value.
	 * @param isOp           is this parameter optional.
	 * @return the created param.
	 */
	private static ExpectParam newRealParameter(String name, final double defaultValue, final double min,
			final double max, boolean isOp) {
		return new ExpectParam(name, new ExpectRealParam(defaultValue) {
			{
				minValue = min;
				maxValue = max;
				// Clearing both inclusive flags makes min and max exclusive bounds, e.g. the 0 to
				// 1 range for confidenceLevel admits neither 0 nor 1.
				greaterThanOrEquals = false;
				lessThanOrEquals = false;
			}
		}, isOp);
	}

	/**
	 * Utility method to create a new Expect param for time series ID list.
	 * 
	 * @param name             the param name.
	 * @param isOp           is this parameter optional.
	 * @return the created param.
	 */
	private static ExpectParam newSeriesIDListParameter(String name, boolean isOp) {
		// Builds a list whose elements are themselves lists of strings, so one target can be named
		// by several ID strings.
		final ExpectListParam[] innerList = new ExpectListParam[] {
				new ExpectListParam(new ParamValue[] { new ExpectStringParam() }) };
		return new ExpectParam(name, new ExpectListParam(innerList), isOp);
	}

}
