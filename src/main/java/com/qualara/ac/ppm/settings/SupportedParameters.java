package com.qualara.ac.ppm.settings;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * The parameters of the PPM engine.
 */
public class SupportedParameters {

	private static final ExpectParamGenerator parameter = new ExpectParamGenerator();

	static {
		parameter.addStringParam("targetField", "");
		parameter.addStringListParam("inputFieldList", true);
		parameter.addStringListParam("locationFieldList", true);
		parameter.addStringParam("timeField", "");
		// the order of the autoregressive model of the residuals over time
		parameter.addIntParam("arLag", 1, 1, Integer.MAX_VALUE);
		// the job that the director hands to the map and reduce steps, and the map task's id
		parameter.addStringParam("jobType", true);
		parameter.addIntParam("taskID", 1);
	}

	public static Parameters getSupportedParameters() {
		return parameter.getParameters();
	}
}
