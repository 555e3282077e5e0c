package com.qualara.ac.ppmscore.settings;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * The parameters of the PPM score engine.
 */
public class PPMScoreSupportedParameters {

	private static final ExpectParamGenerator parameter = new ExpectParamGenerator();

	static {
		parameter.addIntParam("futureTimeSteps", Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
		// the confidence level in percent
		parameter.addRealParam("confidenceLevel", 95.0, 0.0, 100.0);
		// whether the records are sorted by time first, else by location first
		parameter.addBoolParam("firstSortingTimeIndex", false);
	}

	public static Parameters getSupportedParameters() {
		return parameter.getParameters();
	}
}
