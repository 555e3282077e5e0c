package com.qualara.ac.stpscore.parameters;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * The parameters of the STP score engine.
 */
public class STPScoreSupportedParameters {

	private static final ExpectParamGenerator parameter = new ExpectParamGenerator();

	static {
		parameter.addIntParam("futureTimeSteps", Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
		// the confidence level in percent
		parameter.addRealParam("confidenceLevel", 95.0, 0.0, 100.0);
		// whether the records are sorted by time first, else by location first
		parameter.addBoolParam("firstSortingTimeIndex", false);
		// whether the reducer writes the split and sorted records instead of scoring them
		parameter.addBoolParam("dumpSplitData", false);
	}

	public static Parameters getSupportedParameters() {
		return parameter.getParameters();
	}
}
