package com.qualara.ac.acpmml.settings;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * The parameters that PMML scoring accepts, read by {@link ScoreSettings}.
 */
public class ScoreSupportedParameters {

	private static final ExpectParamGenerator parameter = new ExpectParamGenerator();

	static {
		parameter.addBoolParam("outputAll", false);
		parameter.addBoolParam("outputPrediction", true);
		parameter.addBoolParam("outputConfidence", false);
		parameter.addBoolParam("outputProbability", false);
		parameter.addBoolParam("outputProbabilityCategory", false);
		parameter.addBoolParam("outputStandardDeviation", false);
		parameter.addBoolParam("outputNodeID", false);
		parameter.addBoolParam("outputIntNodeID", false);
		parameter.addBoolParam("modelCapabilities", false);
		parameter.addBoolParam("outputContainer", false);
		parameter.addBoolParam("outputInputData", false);
		parameter.addStringParam("confidencePolicy", ConfidencePolicy.onProbability.name(),
				ConfidencePolicy.onProbability.name(), ConfidencePolicy.onIncrease.name());
		// the time steps past a spatio-temporal model's last time that are predicted
		parameter.addIntParam("futureTimeSteps", Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
		// the complement of the level of the prediction bounds
		parameter.addRealParam("confidenceLevel", 0.05, 0.0, 1.0, false, false);
	}

	public static Parameters getSupportedParameters() {
		return parameter.getParameters();
	}
}
