package com.qualara.ac.tcm.analysis.parameter;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectIntParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectRealParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;

/**
 * Supported parameters of the TCM analyses. The outlier detection takes the struct
 * outlierDetection: the target series (each named by its dimension values and metric, "*" for all
 * values; all targets of the model when none), the start and end of the time range (standard
 * times in seconds, or the levels of cyclic periods), the probability above which a point is an
 * outlier, and the largest number of targets taken when none are named.
 */
public class SupportedParameter {

	private final static ExpectParamGenerator od = new ExpectParamGenerator();

	static {
		od.addBoolParam("isDataEncoded", false);
		od.addIntParam("maxLag", 0);
		od.addExpectParam(new ExpectParam("outlierDetection", new ExpectStructParam(
				com.qualara.ac.tcm.modeling.parameter.SupportedParameter.newFieldListParameter("targetTimeSeries", true),
				new ExpectParam("stdStartTime", new ExpectIntParam(), true),
				new ExpectParam("stdEndTime", new ExpectIntParam(), true),
				new ExpectParam("nonStdStartTime", new ExpectListParam(new ExpectIntParam()), true),
				new ExpectParam("nonStdEndTime", new ExpectListParam(new ExpectIntParam()), true),
				new ExpectParam("threshold", new ExpectRealParam(0.95), true),
				new ExpectParam("maxTargetsNum", new ExpectIntParam(100), true)), false));
	}

	private final static ExpectParamGenerator rca = new ExpectParamGenerator();

	static {
		rca.addBoolParam("isDataEncoded", false);
		rca.addExpectParam(new ExpectParam("rootCauseAnalysis", new ExpectStructParam(
				new ExpectParam("targetTimeSeries", new ExpectListParam(new ExpectStringParam()), false),
				new ExpectParam("stdOutlierTimePoints", new ExpectListParam(new ExpectIntParam()), true),
				new ExpectParam("nonStdOutlierTimePoints", new ExpectListParam(true, new ExpectListParam(new ExpectIntParam())), true),
				new ExpectParam("maxGeneration", new ExpectIntParam(3), true)), false));
	}

	/**
	 * The root cause analysis takes the struct rootCauseAnalysis: the target series (its dimension
	 * values and metric), its outlier time points (standard times in seconds, or the levels of
	 * cyclic periods) and the number of generations of predictors to search.
	 */
	public static Parameters getRCASupportedParameters() {
		return rca.getParameters();
	}

	private final static ExpectParamGenerator sa = new ExpectParamGenerator();

	static {
		sa.addBoolParam("isDataEncoded", false);
		sa.addExpectParam(new ExpectParam("scenarioAnalysis", new ExpectStructParam(
				new ExpectParam("rootTimeSeries", new ExpectListParam(new ExpectStringParam()), false),
				new ExpectParam("stdStartTime", new ExpectIntParam(), true),
				new ExpectParam("nonStdStartTime", new ExpectListParam(new ExpectIntParam()), true),
				new ExpectParam("substitutedValues", new ExpectListParam(new ExpectRealParam()), true),
				new ExpectParam("horizon", new ExpectIntParam(1), true),
				new ExpectParam("maxGeneration", new ExpectIntParam(3), true)), false));
	}

	/**
	 * The scenario analysis takes the struct scenarioAnalysis: the root series (its dimension
	 * values and metric), the start time of the scenario (a standard time in seconds, or the levels
	 * of a cyclic period), the values the root takes from then on (its own values in the data when
	 * none are given), the number of time points to predict and the generations of successors to
	 * follow.
	 */
	public static Parameters getSASupportedParameters() {
		return sa.getParameters();
	}

	public static Parameters getODSupportedParameters() {
		return od.getParameters();
	}
}
