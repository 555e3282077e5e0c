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
	}

	public static Parameters getSupportedParameters() {
		return parameter.getParameters();
	}
}
