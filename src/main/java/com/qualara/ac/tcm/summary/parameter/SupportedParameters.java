/*
 * Declares the five parameters the summary accepts, once, in a static block, and hands them out
 * through getSupportedParameters.
 */
package com.qualara.ac.tcm.summary.parameter;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * Supported parameters of the TCM models summary.
 */
public class SupportedParameters {

	private final static ExpectParamGenerator parameter = new ExpectParamGenerator();

	static {
		// These defaults match the field defaults in SummarySetting.
		parameter.addStringParam("topType", "N", "N", "PERCENTAGE");
		parameter.addRealParam("topValue", 10.0, 0.0, Double.MAX_VALUE, false, true);
		parameter.addStringParam("fitStatType", "RSQUARE", "RSQUARE", "RMSE");
		parameter.addIntParam("threshold4MR", 1000);
		parameter.addIntParam("minMapSelectModels", 200);
	}

	public static Parameters getSupportedParameters() {
		return parameter.getParameters();
	}
}
