package com.qualara.ac.tcm.ar.parameter;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.ac.tcm.modeling.parameter.SupportedParameter;

/**
 * Supported parameters of the TCM forecast of target series: the number of steps to forecast,
 * whether the original series are written too, the metrics to write, and the targets, each named
 * by its dimension values and metric ("*" matches every value).
 */
public class SupportedParameters {

	private final static ExpectParamGenerator parameter = new ExpectParamGenerator();

	static {
		parameter.addIntParam("forecastSpan", 1, 1, Integer.MAX_VALUE);
		parameter.addBoolParam("outOriginalVal", true);
		parameter.addStringListParam("metricValueList", true);
		parameter.addExpectParam(SupportedParameter.newFieldListParameter("targetList", true));
	}

	public static Parameters getSupportedParameters() {
		return parameter.getParameters();
	}
}
