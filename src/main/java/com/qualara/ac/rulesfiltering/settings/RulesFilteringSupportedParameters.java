package com.qualara.ac.rulesfiltering.settings;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * Declares the parameters of rules filtering: the lowest support, confidence and lift a rule must
 * have, how many rules are kept at most (the best by the rule criterion), and whether a StatXML
 * summary is written too.
 */
public class RulesFilteringSupportedParameters {

	private static final ExpectParamGenerator supportParams = new ExpectParamGenerator();

	static {
		supportParams.addRealParam("MinSupport", 0.0, 0.0, 1.0);
		supportParams.addRealParam("MinConfidence", 0.0, 0.0, 1.0);
		supportParams.addRealParam("MinLift", 0.0, 0.0, Double.MAX_VALUE);
		supportParams.addIntParam("MaxNRules", 1000, 1, 10000);
		supportParams.addStringParam("RuleCriterion", "Confidence", "Confidence", "Support", "Lift");
		supportParams.addBoolParam("NewStatXML", false);
	}

	public static Parameters getSupportedParameters() {
		return supportParams.getParameters();
	}
}
